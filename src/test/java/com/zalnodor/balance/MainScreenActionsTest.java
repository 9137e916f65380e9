/*
 * Drives AccountsActivity as a user would. Each test opens a row's context menu or a menu item,
 * chooses items in the dialogs that follow and presses their positive buttons. It then waits with
 * waitUntil until the on-screen list, tabs or row texts show the result. Accounts, groups and
 * rules are seeded through the ScreenTestSupport helpers and the DAOs before the screen starts,
 * and some outcomes are also checked in the DAOs. Row lookups depend on the lists having been laid
 * out, so shownList waits for a given row count before any row is touched.
 */
package com.zalnodor.balance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.GroupDao;
import com.zalnodor.balance.core.content.account.NotificationDao;
import com.zalnodor.balance.core.model.Category;
import com.zalnodor.balance.core.model.Rule;
import com.zalnodor.balance.core.rule.RuleFactory;
import com.zalnodor.balance.dialog.BalanceConfigDialog;
import com.zalnodor.balance.dialog.NotificationAddDialog;
import com.zalnodor.balance.util.AppSettings;
import com.zalnodor.balance.view.NotificationsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import static com.zalnodor.balance.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the user does on the main screen, each through the screen's menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenActionsTest {

    @org.junit.Rule
    public final TestIsolation isolation = new TestIsolation();

    @Test
    public void deleteFromTheContextMenuRemovesTheAccount() throws Exception {
        final int home = firstGroup();
        int velcom = account("Velcom", home, 12.5);
        account("Internet", home, 30);
        final AccountsActivity activity = startMain().get();
        // The rows must be on screen before the menu is opened; row 0 is Velcom, the first account
        // made.
        final ListView list = shownList(activity, home, 2);

        chooseFromContextMenu(list, 0, string(R.string.delete_account_menu_label));
        // Deleting asks for confirmation first.
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());

        waitUntil(() -> names(list).equals(Collections.singletonList("Internet")));
        // Once the list has dropped the row, the stored account must be gone as well.
        assertNull(AccountDao.loadAccount(context(), velcom));
    }

    @Test
    public void moveToANewGroupShowsTheAccountUnderItsTab() throws Exception {
        final int home = firstGroup();
        account("Velcom", home, 12.5);
        account("Internet", home, 30);
        final AccountsActivity activity = startMain().get();
        ListView list = shownList(activity, home, 2);

        chooseFromContextMenu(list, 0, string(R.string.move_to_group_menu_label));
        // The create item's label is the string followed by an ellipsis character. Choosing it
        // opens a second dialog whose view is the name field.
        chooseItem((AlertDialog) ShadowDialog.getLatestDialog(), string(R.string.create_new_group) + "…");
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Travel");
        clickPositive(nameDialog);

        // The new group's tab must appear between the first page and the notifications page.
        waitUntil(() -> tabTitles(activity).equals(Arrays.asList(string(R.string.accounts_page_title), "Travel", string(R.string.notifications))));
        // The second group in the list is the one just created.
        Category travel = GroupDao.listGroups(context()).get(1);
        waitUntil(() -> listOf(activity, travel.getId()) != null
                && names(listOf(activity, travel.getId()).getListView()).equals(Collections.singletonList("Velcom")));
        // The account that was not moved stays in the first group's list.
        assertEquals(Collections.singletonList("Internet"), names(listOf(activity, home).getListView()));
    }

    @Test
    public void renameGivesAVirtualAccountItsShownName() throws Exception {
        final int home = firstGroup();
        // A sub-account update adds the virtual account "family" with 5 under Velcom. It shows as
        // "Velcom*" until it has a name of its own.
        subAccountUpdate(account("Velcom", home, 12.5), "family", home, 5);
        final ListView list = shownList(startMain().get(), home, 2);
        assertEquals(Arrays.asList("Velcom", "Velcom*"), names(list));

        // Row 1 is the virtual account.
        chooseFromContextMenu(list, 1, string(R.string.rename_virtual_account_menu_label));
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Family");
        clickPositive(nameDialog);

        waitUntil(() -> names(list).equals(Arrays.asList("Velcom", "Family")));
    }

    @Test
    public void sortMovesTheAccountToTheTop() throws Exception {
        final int home = firstGroup();
        // The accounts are created in the order Velcom, Internet, Bank, so Bank is row 2. The
        // first sorting choice moves Bank above the others, which keep their order.
        account("Velcom", home, 1);
        account("Internet", home, 2);
        account("Bank", home, 3);
        final ListView list = shownList(startMain().get(), home, 3);

        chooseFromContextMenu(list, 2, string(R.string.sort_menu_label));
        chooseItem((AlertDialog) ShadowDialog.getLatestDialog(),
                context().getResources().getStringArray(R.array.sorting_values)[0]);

        waitUntil(() -> names(list).equals(Arrays.asList("Bank", "Velcom", "Internet")));
    }

    @Test
    public void balanceSlotsChosenInTheDialogShowInTheRow() throws Exception {
        final int home = firstGroup();
        // Velcom has three balances: 12.5, 3 and 7.
        account("Velcom", home, 12.5, 3, 7);
        final AccountsActivity activity = startMain().get();
        final ListView list = shownList(activity, home, 1);

        chooseFromContextMenu(list, 0, string(R.string.config_balances_menu_label));
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BalanceConfigDialog.TAG)).getDialog();
        TableLayout table = dialog.findViewById(R.id.balance_config_table);
        // The table must show three rows, one for each slot set below.
        assertEquals(3, table.getChildCount());
        // Main slot: the third balance; first extra slot: the first balance; the second: none.
        slot(table, 0).setSelection(2);
        slot(table, 1).setSelection(1);
        slot(table, 2).setSelection(0);
        clickPositive(dialog);

        // Balances show with two decimals and the BYN suffix, and an empty slot shows an empty
        // text.
        waitUntil(() -> rowTexts(list, R.id.row_balance0).equals(Collections.singletonList("7.00 BYN"))
                && rowTexts(list, R.id.row_balance1).equals(Collections.singletonList("12.50 BYN"))
                && rowTexts(list, R.id.row_balance2).equals(Collections.singletonList("")));
    }

    @Test
    public void aRuleIsAddedActiveThenEditedSwitchedOffAndDeleted() throws Exception {
        account("Velcom", firstGroup(), 12.5);
        final AccountsActivity activity = startMain().get();
        // The second tab holds the rules page. Its fragment is found among the activity's
        // fragments by type, and the last match wins.
        selectTab(activity, 1);
        NotificationsFragment rules = null;
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof NotificationsFragment) rules = (NotificationsFragment) f;
        }
        final ListView list = rules.getListView();

        // New notification: "less than 5".
        shadowOf(activity).clickMenuItem(R.id.newNotificationMenuItem);
        // Spinner position 3 gives the "less than" type, which is checked in the row text below.
        Dialog dialog = ruleDialog(activity);
        ((Spinner) dialog.findViewById(R.id.dialog_notification_spinner03)).setSelection(3);
        ((EditText) dialog.findViewById(R.id.dialog_notification_value)).setText("5");
        clickPositive(dialog);
        final String less = string(R.string.notification_type_less);
        waitUntil(() -> rowTexts(list, R.id.notification_info).equals(Collections.singletonList(less + " 5")));
        assertEquals(Collections.singletonList("Velcom"), rowTexts(list, R.id.notification_label));
        // A new rule starts active.
        assertTrue(checkBox(list).isChecked());

        // Edit: the form opens with the stored rule, and the change replaces it.
        waitUntil(() -> list.getChildCount() == 1);
        // Clicking the row opens the same rule dialog for editing.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        dialog = ruleDialog(activity);
        // The form is filled from the stored rule: type position 3 and value 5.
        assertEquals(3, ((Spinner) dialog.findViewById(R.id.dialog_notification_spinner03)).getSelectedItemPosition());
        EditText value = dialog.findViewById(R.id.dialog_notification_value);
        assertEquals("5", value.getText().toString());
        value.setText("7");
        clickPositive(dialog);
        // The list still has a single row, so the edit replaced the rule instead of adding one,
        // and the rule stays active.
        waitUntil(() -> rowTexts(list, R.id.notification_info).equals(Collections.singletonList(less + " 7")));
        assertTrue(checkBox(list).isChecked());

        // The check box switches the rule off.
        waitUntil(() -> list.getChildCount() == 1);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.notification_active)).performClick();
        // checkBox reads a freshly built row, so the state it reports comes from the adapter's
        // data after the switch.
        waitUntil(() -> !checkBox(list).isChecked());

        // Delete from the context menu.
        waitUntil(() -> list.getChildCount() == 1);
        // The rules list reuses the account delete label for its delete item, and deleting is
        // followed by a confirmation.
        chooseFromContextMenu(list, 0, string(R.string.delete_account_menu_label));
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        // The adapter count of zero shows the rule is gone from the list's data, not just from
        // view.
        waitUntil(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void theRulesPageLeavesAnAccountsMenuToItsList() throws Exception {
        firstGroup();
        final int work = group("Work");
        account("Velcom", work, 1);
        // Internet, row 1 of Work, gets a rule of type 4 on its first balance, so the rules page
        // has content.
        int internet = account("Internet", work, 2);
        Rule rule = RuleFactory.create(4);
        rule.setAccountId(internet);
        rule.setBalanceId(AccountDao.loadAccount(context(), internet).getItem(0).getId());
        NotificationDao.saveNotification(context(), rule);
        // Started on the rules tab, so the rules page is made, and offered menus, before the list.
        AppSettings.getInstance(context()).setSelectedGroupIndex(context(), 2);
        AccountsActivity activity = startMain().get();
        // Switching to tab 1 shows Work. The context menu of its row 1 must still reach the list's
        // own handling and start StatisticsActivity.
        selectTab(activity, 1);

        chooseFromContextMenu(shownList(activity, work, 2), 1, string(R.string.statistics_menu_label));
        assertEquals(StatisticsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The list of the group once it shows this many rows on screen. */
    private static ListView shownList(final AccountsActivity activity, final int groupId, final int rows) throws Exception {
        // The list fragment may not exist yet, and rows appear only after layout, so the helper
        // waits for both.
        waitUntil(() -> listOf(activity, groupId) != null && listOf(activity, groupId).getListView().getChildCount() == rows);
        return listOf(activity, groupId).getListView();
    }

    private static java.util.List<String> names(ListView list) {
        // Returns the label texts of the rows in list order.
        return rowTexts(list, R.id.row_label);
    }

    private static Spinner slot(TableLayout table, int row) {
        // Each table row holds one spinner that chooses the balance for that slot.
        return table.getChildAt(row).findViewById(R.id.balance_config_row_spinner);
    }

    private static Dialog ruleDialog(AccountsActivity activity) {
        // Idling first lets the pending fragment transaction commit, so the dialog can be found by
        // its tag.
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(NotificationAddDialog.TAG)).getDialog();
    }

    private static CheckBox checkBox(ListView list) {
        // A null convert view makes the adapter build a new row from its current data instead of
        // reusing a row on screen.
        View row = list.getAdapter().getView(0, null, list);
        return row.findViewById(R.id.notification_active);
    }
}
