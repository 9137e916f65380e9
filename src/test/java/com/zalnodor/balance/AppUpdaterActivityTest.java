/*
 * Drives AppUpdaterActivity through the command number in APP_UPDATER_COMMAND_EXTRA. Command 3
 * writes a backup, and the tests read its name from the static backupFilename; command 2 restores
 * the file named in BACKUP_FILENAME_EXTRA; command 4 reloads the repository. Every command runs by
 * building and setting up the activity and waiting until it finishes. The result is then checked
 * through the DAOs, the latest toast or the sync status. Data comes from the ScreenTestSupport
 * helpers, and the reload test also uses the UpdateTestSupport rule as the server for its sync.
 */
package com.zalnodor.balance;

import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.BalanceDao;
import com.zalnodor.balance.core.content.account.GroupDao;
import com.zalnodor.balance.core.content.account.NotificationDao;
import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.model.Rule;
import com.zalnodor.balance.core.rule.RuleFactory;
import com.zalnodor.balance.core.sync.RepoDbSyncService;
import com.zalnodor.balance.core.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static com.zalnodor.balance.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Backup export and import, and the repository reload (issues 9 and 10). */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterActivityTest {

    /** The repository server that the reload's sync reads. */
    @org.junit.Rule
    public final UpdateTestSupport repository = new UpdateTestSupport();

    @Test
    public void exportedBackupImportsTheSameAccountsBalancesAndActiveRule() throws Exception {
        int home = group("Home");
        int velcom = account("Velcom", home, 12.5);
        // Internet gets two balances, 30 and 4, so the restore must keep more than one balance per
        // account and keep their order.
        account("Internet", home, 30, 4);
        // A rule of type 4 with value "5" and action 1 is placed on Velcom's first balance and
        // saved, so the backup has a rule to carry.
        Rule rule = RuleFactory.create(4);
        rule.setValue("5");
        rule.setAction(1);
        rule.setAccountId(velcom);
        rule.setBalanceId(BalanceDao.listBalances(context(), velcom).get(0).getId());
        NotificationDao.saveNotification(context(), rule);

        runCommand(3, null);
        // The export sets this static field, and it is the only place where the test learns the
        // file name.
        String backup = AppUpdaterActivity.backupFilename;
        // Null selections delete every row behind each URI. The zero count then proves that the
        // accounts seen later came from the backup.
        context().getContentResolver().delete(BalanceContract.Accounts.ACCOUNTS_URI, null, null);
        context().getContentResolver().delete(BalanceContract.Balances.BALANCES_URI, null, null);
        context().getContentResolver().delete(BalanceContract.Notifications.NOTIFICATIONS_URI, null, null);
        assertEquals(0, AccountDao.countActiveAccounts(context()));
        runCommand(2, backup);

        List<Account> accounts = AccountDao.loadActiveAccounts(context());
        assertEquals(2, accounts.size());
        // The test does not rely on the load order, so it tells the accounts apart by name.
        Account restored = accounts.get(0).getName().equals("Velcom") ? accounts.get(0) : accounts.get(1);
        Account other = restored == accounts.get(0) ? accounts.get(1) : accounts.get(0);
        assertEquals("Internet", other.getName());
        Amount balance = only(BalanceDao.listBalances(context(), restored.getId()));
        assertEquals(12.5, balance.getValue(), 0.001);
        List<Amount> otherBalances = BalanceDao.listBalances(context(), other.getId());
        assertEquals(2, otherBalances.size());
        assertEquals(30, otherBalances.get(0).getValue(), 0.001);
        assertEquals(4, otherBalances.get(1).getValue(), 0.001);
        Rule back = only(NotificationDao.listByBalance(context(), balance.getId()));
        assertEquals(4, back.getType());
        assertEquals("5", back.getValue());
        assertEquals(1, back.getAction());
        assertEquals(restored.getId(), back.getAccountId());
        // the backup has no status: the restored rule is active, so the update runs it
        assertEquals(1, back.getStatus());
        // The restored rule must also be found through its account, not only through its balance.
        assertEquals(1, NotificationDao.listByAccounts(context(), Collections.singletonList(restored.getId())).size());
    }

    @Test
    public void reloadEmptiesTheRepositoryAndTheSyncRefillsItFromTheServer() throws Exception {
        // Repository entry "11" is present before the reload, so its absence at the end shows the
        // table was cleared.
        assertTrue(RepositoryDao.getRepository(context(), "11") != null);
        android.accounts.Account sync = AccountManager.get(context()).getAccountsByType("com.zalnodor.balance")[0];
        // The request count is taken now so the wait below can detect a new sync request.
        int requests = ShadowContentResolver.getStatus(sync, "com.zalnodor.balance.BalanceProvider").syncRequests;

        AppUpdaterActivity reload = Robolectric.buildActivity(AppUpdaterActivity.class,
                new Intent().putExtra("APP_UPDATER_COMMAND_EXTRA", 4)).setup().get();
        waitUntil(() -> reload.isFinishing()
                && ShadowContentResolver.getStatus(sync, "com.zalnodor.balance.BalanceProvider").syncRequests > requests);
        // At this point only the reload has run and no sync has, so the repository table must be
        // empty.
        assertTrue(RepositoryDao.listRepositories(context(), null).isEmpty());

        // the sync manager runs the adapter for the request
        Robolectric.buildService(RepoDbSyncService.class).create();
        // Creating the service sets its static syncAdapter. The test reads it by reflection and
        // calls onPerformSync directly, so the sync completes on the test thread.
        Field field = RepoDbSyncService.class.getDeclaredField("syncAdapter");
        field.setAccessible(true);
        ((AbstractThreadedSyncAdapter) field.get(null)).onPerformSync(sync, new Bundle(),
                "com.zalnodor.balance.BalanceProvider", null, new SyncResult());

        // After the sync, the entries come from the server: "p1" is named "First", "cat1" is the
        // only listed entry, and "11" is gone.
        assertEquals("First", RepositoryDao.getRepository(context(), "p1").getName());
        assertEquals("cat1", only(RepositoryDao.listRepositories(context(), null)).getId());
        assertNull(RepositoryDao.getRepository(context(), "11"));
    }

    @Test
    public void unreadableBackupKeepsTheAccountsAndTheRestoreFails() throws Exception {
        account("Velcom", firstGroup(), 12.5);
        // The XML is cut off with unclosed elements, so it cannot be parsed.
        writeBackup("accounts_broken.xml", "<accounts><account name=\"Other\" password=\"\">");

        runCommand(2, "accounts_broken.xml");

        // The failed restore leaves the existing account as it was and shows the restore error
        // toast.
        assertEquals("Velcom", only(AccountDao.loadActiveAccounts(context())).getName());
        assertEquals(string(R.string.backup_restore_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupAccountWithoutGroupIsRestoredToTheDefaultGroup() throws Exception {
        // One account names a group and the other has no group attribute.
        writeBackup("accounts_groups.xml", "<accounts><account name=\"Work phone\" group=\"Work\" password=\"\"/>"
                + "<account name=\"Home phone\" password=\"\"/></accounts>");

        runCommand(2, "accounts_groups.xml");

        for (Account account : AccountDao.loadActiveAccounts(context())) {
            String group = GroupDao.getGroupMap(context()).get(AccountDao.loadAccount(context(), account.getId()).getGroupId()).getName();
            // The account name serves as the assertion message. The account without a group is
            // expected in the group whose name is empty.
            assertEquals(account.getName(), account.getName().equals("Work phone") ? "Work" : "", group);
        }
        assertEquals(2, AccountDao.countActiveAccounts(context()));
    }

    @Test
    public void returningToTheScreenDuringAnImportDoesNotImportAgain() throws Exception {
        account("Velcom", firstGroup(), 12.5);
        // Exporting first gives the import a file to read. The toast count is taken so that
        // exactly one more toast can be expected.
        runCommand(3, null);
        int toasts = ShadowToast.shownToastCount();

        org.robolectric.android.controller.ActivityController<AppUpdaterActivity> screen = Robolectric.buildActivity(
                AppUpdaterActivity.class, new Intent().putExtra("APP_UPDATER_COMMAND_EXTRA", 2)
                        .putExtra("BACKUP_FILENAME_EXTRA", AppUpdaterActivity.backupFilename)).setup();
        // Pausing and resuming the screen passes through onResume again while the import may still
        // be running.
        screen.pause().resume();
        waitUntil(screen.get()::isFinishing);

        // each import ends with its toast; one started again would show a second soon after
        long end = System.currentTimeMillis() + 1000;
        // The loop keeps idling for up to a second while exactly one new toast is shown, and it
        // ends early if another toast appears.
        while (ShadowToast.shownToastCount() == toasts + 1 && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // The accounts are not doubled: a single Velcom remains after importing a backup that
        // holds it.
        assertEquals("Velcom", only(AccountDao.loadActiveAccounts(context())).getName());
    }

    private static void writeBackup(String name, String xml) throws Exception {
        // mkdirs creates the storage directory if it does not exist yet. Files.write writes the
        // UTF-8 bytes and replaces any file of that name.
        File dir = AppUtils.getAppStorageDir();
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void runCommand(int command, String file) throws Exception {
        // The file extra is added only when a name is given, since the export takes none.
        Intent intent = new Intent().putExtra("APP_UPDATER_COMMAND_EXTRA", command);
        if (file != null) {
            intent.putExtra("BACKUP_FILENAME_EXTRA", file);
        }
        // setup runs the activity through creation and resume, and the helper then waits until the
        // activity is finishing.
        final AppUpdaterActivity activity = Robolectric.buildActivity(AppUpdaterActivity.class, intent).setup().get();
        waitUntil(activity::isFinishing);
    }

    private static <T> T only(List<T> list) {
        // Fails unless the list has exactly one element, then returns that element.
        assertEquals(1, list.size());
        return list.get(0);
    }
}
