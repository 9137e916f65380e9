/*
 * Robolectric tests that drive the account editor and the About screen through their own UI: menu
 * clicks, list item clicks and the AlertDialogs these open. The tests then check the outcome in
 * the database through the DAOs or a raw provider query. The private helpers each perform one user
 * step. ScreenTestSupport, imported statically, supplies context, startMain, idle, waitUntil,
 * group and the list, tab and dialog helpers.
 */
package com.zalnodor.balance;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.GroupDao;
import com.zalnodor.balance.core.content.account.ProviderDao;
import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.RepositoryEntry;
import com.zalnodor.balance.core.util.ActivationCodes;
import com.zalnodor.balance.preferences.PreferenceSupportActivity;
import com.zalnodor.balance.util.AppSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static com.zalnodor.balance.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding and editing an account in the editor, and the activation code on About. */
@RunWith(RobolectricTestRunner.class)
public class AccountEditorTest {

    /** The update that a save starts runs out within the test, not in the next test's database. */
    @Rule
    public final TestIsolation isolation = new TestIsolation();

    @Test
    public void newAccountIsSavedWithEncodedPasswordAndListed() throws Exception {
        // Final because the waitUntil lambda at the end reads it.
        final AccountsActivity main = startMain().get();
        NewAccountActivity editor = openNewAccount(main);

        // The ids are the path through the dialogs: the top entry, its child category, then
        // provider 11. Each id is turned into the name shown at its level.
        pickProvider(editor, "repo_by", "repo_by_inet", "11");
        text(editor, "account_login", "user");
        text(editor, "account_password", "secret");
        save(editor);

        // The editor finishes only when the save went through.
        assertTrue(editor.isFinishing());
        List<Account> accounts = AccountDao.loadActiveAccounts(context());
        assertEquals(1, accounts.size());
        Account saved = AccountDao.loadAccount(context(), accounts.get(0).getId());
        assertEquals("11", saved.getProviderType());
        assertEquals("user", saved.getLogin());
        // Read straight from the provider's column, not through Account, to see the form actually
        // stored.
        String stored = storedPassword(saved.getId());
        assertNotEquals("secret", stored);
        assertEquals(ActivationCodes.encode("secret"), stored);

        // The new account is expected in the first listed group. The check waits until that
        // group's list shows a row labelled solo.by.
        final int group = GroupDao.listGroups(context()).get(0).getId();
        waitUntil(() -> listOf(main, group) != null
                && rowTexts(listOf(main, group).getListView(), R.id.row_label).contains("solo.by"));
    }

    @Test
    public void emptyRequiredFieldWarnsAndSavesNothing() throws Exception {
        NewAccountActivity editor = openNewAccount(startMain().get());

        // The password is left empty on purpose, so the save must stop at the warning.
        pickProvider(editor, "repo_by", "repo_by_inet", "11");
        text(editor, "account_login", "user");
        save(editor);

        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // The expected text is the fill warning, then ": ", then the title of the empty password
        // field.
        assertEquals(string(R.string.warning_new_account_fill) + ": " + string(R.string.account_password_title),
                shadowOf(warning).getMessage().toString());
        assertFalse(editor.isFinishing());
        // Nothing at all reaches the database, not even an account without a password.
        assertEquals(0, AccountDao.countActiveAccounts(context()));
    }

    @Test
    public void editChangesTheAccountName() throws Exception {
        int group = group("Home");
        Account account = new Account();
        account.setProviderType("11");
        account.setLogin("user");
        account.setPassword("secret");
        account.setName("Old name");
        account.setGroupId(group);
        account.setParentId(-1);
        int id = AccountDao.saveAccount(context(), account);
        final AccountsActivity main = startMain().get();
        // The context menu needs the account's row to be on screen before it can be used.
        waitUntil(() -> listOf(main, group) != null && listOf(main, group).getListView().getChildCount() == 1);

        // Robolectric only records the intent the menu item starts, so the test replays it into a
        // built editor.
        chooseFromContextMenu(listOf(main, group).getListView(), 0, string(R.string.edit_account_menu_label));
        Intent intent = shadowOf(main).getNextStartedActivity();
        NewAccountActivity editor = Robolectric.buildActivity(NewAccountActivity.class, intent).setup().get();
        idle();
        text(editor, "accountName", "New name");
        save(editor);

        Account saved = AccountDao.loadAccount(context(), id);
        assertEquals("New name", saved.getName());
        assertEquals("user", saved.getLogin());
        // Editing updates the existing row in place, so there is still exactly one active account.
        assertEquals(1, AccountDao.countActiveAccounts(context()));
    }

    @Test
    public void aProviderPickedAgainShowsItsFieldsAndADigitPasswordKeepsTheNumberKeyboard() {
        NewAccountActivity editor = openNewAccount(startMain().get());
        // The repository URL points at local port 1, so no script is fetched from a real server
        // during the test.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("repositoryUrl", "http://127.0.0.1:1/").commit();
        scriptProvider("pin", "PIN bank");
        // Only "pin" gets a stored script. Its password="digits" attribute is what should switch
        // the field to a number keyboard.
        ProviderDao.saveProvider(context(), "pin", "pin", "<provider password=\"digits\"/>");
        scriptProvider("later", "Not yet downloaded");

        pickProvider(editor, "repo_by", "repo_by_inet", "pin");
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                ((EditTextPreference) editor.findPreferenceByKey("account_password")).getEditText().getInputType());

        // A provider with no stored script shows no password field. Picking "pin" again must
        // rebuild the fields rather than keep that state.
        pickProvider(editor, "repo_by", "repo_by_inet", "later");
        assertNull(editor.findPreferenceByKey("account_password"));
        pickProvider(editor, "repo_by", "repo_by_inet", "pin");
        assertNotNull(editor.findPreferenceByKey("account_password"));
    }

    @Test
    public void wrongActivationCodeShowsWrongCodeAndDoesNotUnlock() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        EditTextPreference code = (EditTextPreference) about.findPreferenceByKey("activationCode");
        // Setting the text directly, without the dialog, is enough to run the code check that the
        // following asserts read.
        code.setText("0212 3456 789A BCDE F012 3456 78");

        assertEquals(string(R.string.registration_activation_code_wrong), code.getSummary().toString());
        // Nothing unlocks: the flag stays off and both purchase entries stay enabled.
        assertFalse(AppSettings.isFirstFlag());
        assertTrue(about.findPreferenceByKey("aboutBuyPro").isEnabled());
        assertTrue(about.findPreferenceByKey("activationRequest").isEnabled());
    }

    private static NewAccountActivity openNewAccount(AccountsActivity main) {
        selectTab(main, 0);
        shadowOf(main).clickMenuItem(R.id.newAccountMenuItem);
        // The editor is started for a result, so its intent is taken from the for-result record.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        NewAccountActivity editor = Robolectric.buildActivity(NewAccountActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    /** Taps the provider preference and picks each level's entry in the dialogs shown. */
    private static void pickProvider(PreferenceSupportActivity editor, String... ids) {
        // Each chooseItem acts on the newest dialog, which is the level opened by the previous
        // choice. The last id is a leaf, so choosing it stores the value.
        click(editor, editor.findPreferenceByKey("accountProvider"));
        for (String id : ids) {
            chooseItem(ShadowAlertDialog.getLatestAlertDialog(), RepositoryDao.getRepository(context(), id).getName());
        }
    }

    private static void click(PreferenceSupportActivity activity, Preference pref) {
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares by identity, to find the row that holds this exact Preference object.
            if (adapter.getItem(i) == pref) {
                // Clicks the row the way a user tap would, which opens the preference's own dialog
                // or action.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Fails when the preference is not in the list, for instance because the current provider
        // hid it.
        throw new AssertionError("not shown: " + pref.getKey());
    }

    private static void text(PreferenceSupportActivity activity, String key, String value) {
        ((EditTextPreference) activity.findPreferenceByKey(key)).setText(value);
        idle();
    }

    /** Save from the menu, then Yes in the confirmation. */
    private static void save(NewAccountActivity editor) {
        shadowOf(editor).clickMenuItem(R.id.saveAccountMenuItem);
        idle();
        // The confirmation is the newest dialog after the menu click.
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A downloadable provider script of the repository, listed under repo_by_inet. */
    private static void scriptProvider(String id, String name) {
        RepositoryEntry row = new RepositoryEntry();
        row.setId(id);
        row.setParentId("repo_by_inet");
        row.setName(name);
        row.setType(RepositoryEntry.Location.xml);
        // The md5 and xml fields reuse the id. The row is listed under repo_by_inet of repository
        // repo_by.
        row.setMd5(id);
        row.setXml(id);
        row.setRepoId("repo_by");
        RepositoryDao.insert(context(), row);
    }

    private static String storedPassword(int id) {
        // Queries the account_password column for one _id. The try-with-resources block closes the
        // cursor.
        try (Cursor c = context().getContentResolver().query(BalanceContract.Accounts.ACCOUNTS_URI,
                new String[]{"account_password"}, "_id= ?", new String[]{String.valueOf(id)}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
