/*
 * Robolectric tests of AccountDao, BalanceDao and RepositoryDao against the app's SQLite database,
 * isolated by TestIsolation. newAccount stores a plain account with a spaced login and a non-ASCII
 * password. update reloads an account, replaces its balances, sets one extra and status 1, then
 * saves it as an update. The tests cover round-tripping, the drop between two updates,
 * provider-type listing, refresh marking, repository rows sharing an id and a version-4 database
 * upgrade.
 */
package com.zalnodor.balance.core.content.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalnodor.balance.TestIsolation;
import com.zalnodor.balance.core.content.BalanceDatabaseHelper;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.model.RepositoryEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountDaoTest {
    @Rule
    public final TestIsolation isolation = new TestIsolation();
    private final Context context = RuntimeEnvironment.getApplication();

    private int newAccount(String providerType) {
        Account account = new Account();
        account.setProviderType(providerType);
        account.setName("Home phone");
        account.setLogin("+375 29 2123456");
        // The space and the non-ASCII letter are checked to come back unchanged in the first test.
        account.setPassword("pa55 wörd");
        return AccountDao.saveAccount(context, account);
    }

    private static Amount amount(String balanceId, double value) {
        // Every amount gets the unit "р" and the flag true; only the balance id and the value
        // vary.
        Amount amount = new Amount(value, "р", true);
        amount.setBalanceId(balanceId);
        return amount;
    }

    private void update(int id, Amount... amounts) {
        Account account = AccountDao.loadAccount(context, id);
        // The items are replaced as a whole, so a balance left out of a later call is missing from
        // that update.
        account.setItems(Arrays.asList(amounts));
        account.setExtras(Collections.singletonMap("contract", "42"));
        account.setStatus(1);
        AccountDao.saveAccountUpdate(context, account, true);
    }

    @Test
    public void savedAccountLoadsBackWithBalancesAndProperties() {
        int id = newAccount("1001");
        // A text-only amount, read back through getTextValue rather than getValue.
        Amount plan = new Amount("Безлимит");
        plan.setBalanceId("plan");
        update(id, amount("main", 12.5), plan);

        Account loaded = AccountDao.loadAccount(context, id);
        assertEquals("1001", loaded.getProviderType());
        assertEquals("+375 29 2123456", loaded.getLogin());
        assertEquals("pa55 wörd", loaded.getPassword());
        assertEquals("42", loaded.getExtras().get("contract"));
        assertEquals(2, loaded.getItems().size());
        assertEquals(12.5, loaded.getItem(0).getValue(), 1e-9);
        assertEquals("Безлимит", loaded.getItem(1).getTextValue());
        // The one account saved here counts as active.
        assertEquals(1, AccountDao.countActiveAccounts(context));
    }

    @Test
    public void updateTracksSpendingAndMarksMissingBalancesStale() throws Exception {
        int id = newAccount("1001");
        update(id, amount("main", 100), amount("bonus", 5));
        // Makes sure the second update is stored with a later time than the first.
        Thread.sleep(5);
        update(id, amount("main", 80));

        List<Amount> balances = BalanceDao.listBalances(context, id);
        Amount main = balances.get(0);
        assertEquals(80, main.getValue(), 1e-9);
        // From 100 to 80, so getMinusDelta(0) reports the 20 spent.
        assertEquals(20, main.getMinusDelta(0), 1e-9);
        assertEquals(1, main.getStatus());
        // bonus, which is missing from the second update, stays in the list with status 2, while
        // main, which the update carries, has status 1.
        assertEquals(2, balances.get(1).getStatus());
    }

    @Test
    public void providerTypesInUseAreListedOnceWithoutDeletedAccounts() {
        newAccount("1001");
        newAccount("1001");
        int deleted = newAccount("2002");
        // 102 is the status that deleteAccount leaves, as the next test asserts, so this 2002
        // account counts as deleted.
        AccountDao.setStatus(context, deleted, 102);

        // The two 1001 accounts give one entry, the deleted 2002 gives none, and a type with a
        // quote in it is asked for without error.
        assertEquals(Collections.singletonList("1001"),
                AccountDao.getProviderTypes(context, Arrays.asList("1001", "2002", "o'clock")));
        assertTrue(AccountDao.getProviderTypes(context, Collections.singletonList("3003")).isEmpty());
    }

    @Test
    public void autoRefreshSkipsDeletedSubAccountsAndAccountsWithoutInterval() {
        int parent = newAccount("1001");
        Account sub = new Account();
        sub.setParentId(parent);
        sub.setSubAccountId("second");
        sub.setGroupId(1);
        sub.setStatus(1);
        // A sub account with a parent and a key; the returned id addresses it in the calls that
        // follow.
        int subId = AccountDao.saveAccountUpdate(context, sub, false);
        ContentValues interval = new ContentValues();
        // Writes the interval column directly, giving the sub account an interval of 3600 before
        // it is deleted.
        interval.put("account_refresh_interval_1", 3600);
        AccountDao.upsertAccount(context, subId, interval);
        AccountDao.deleteAccount(context, subId);

        AccountDao.markForRefresh(context, true, 2, 0);

        // Marking for refresh must leave the deleted sub account at 102, despite its interval.
        assertEquals(102, AccountDao.loadAccount(context, subId).getStatus());
        assertEquals(1, AccountDao.countActiveAccounts(context));
        // an interval of 0 is no automatic update, so nothing is scheduled
        Account account = new Account();
        account.setProviderType("1001");
        account.setPassword("");
        account.setRefreshInterval(0);
        AccountDao.saveAccount(context, account);
        assertEquals(0, AccountDao.getNextUpdateTime(context));
    }

    @Test
    public void savingAProviderAgainLeavesItsRowUnderAnotherParent() {
        RepositoryDao.insert(context, provider("a", "First", "m1"));
        RepositoryDao.insert(context, provider("b", "First", "m1"));

        // A second insert of id p7 under parent a replaces that row's name, and leaves the p7 row
        // under b as it was.
        RepositoryDao.insert(context, provider("a", "Renamed", "m2"));

        assertEquals("Renamed", RepositoryDao.listRepositories(context, "a").get(0).getName());
        assertEquals("First", RepositoryDao.listRepositories(context, "b").get(0).getName());
    }

    private static RepositoryEntry provider(String parent, String name, String md5) {
        RepositoryEntry row = new RepositoryEntry();
        // Every row shares the id p7, so only the parent tells them apart.
        row.setId("p7");
        row.setParentId(parent);
        row.setName(name);
        row.setMd5(md5);
        row.setType(RepositoryEntry.Location.xml);
        return row;
    }

    @Test
    public void databaseOfVersion4UpgradesWithOneDefaultGroup() {
        // Removes any earlier file, so the database holds nothing but the version set below.
        context.deleteDatabase("balance.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("balance.db"), null);
        // A stored version of 4, lower than the helper's, makes SQLiteOpenHelper call onUpgrade
        // instead of onCreate on open.
        old.setVersion(4);
        old.close();

        BalanceDatabaseHelper helper = new BalanceDatabaseHelper(context);
        try {
            // Opening the database runs the upgrade; afterwards the groups table holds exactly one
            // row.
            Cursor groups = helper.getReadableDatabase().rawQuery("SELECT _id FROM groups", null);
            assertEquals(1, groups.getCount());
            groups.close();
        } finally {
            // The finally block closes the helper even when the assertion fails.
            helper.close();
        }
    }
}
