package com.zalnodor.balance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.GroupDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.view.AccountsListFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/**
 * Test helpers: accounts stored the way an update stores them, the main screen driven through
 * its own views, menus and dialogs.
 */
final class ScreenTestSupport {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The group that a new database starts with; it has no name. */
    static int firstGroup() {
        // The default group is made when the database has none. Its id is taken as the first entry
        // of listGroups.
        GroupDao.ensureDefaultGroup(context());
        return GroupDao.listGroups(context()).get(0).getId();
    }

    static int group(String name) {
        return GroupDao.saveGroup(context(), -1, name);
    }

    /** Saves a new account, then an update of it with one balance per value, in that order. */
    static int account(String name, int groupId, double... values) {
        Account account = new Account();
        account.setName(name);
        account.setGroupId(groupId);
        // A parent id of -1 sets no parent, unlike subAccountUpdate, which sets the parent's id.
        account.setParentId(-1);
        account.setProviderType("velcom");
        account.setLogin("+375291234567");
        account.setPassword("");
        int id = AccountDao.saveAccount(context(), account);
        // The account is saved first so that update can load it by id and store the balances as an
        // update.
        update(id, values);
        return id;
    }

    /** Stores a provider's update of a sub account (a virtual account) of the parent. */
    static void subAccountUpdate(int parentId, String key, int groupId, double... values) {
        Account account = new Account();
        account.setParentId(parentId);
        account.setSubAccountId(key);
        account.setGroupId(groupId);
        store(account, values);
    }

    /** Stores an update of the account's balances, as a provider's update does. */
    static void update(int accountId, double... values) {
        store(AccountDao.loadAccount(context(), accountId), values);
    }

    private static void store(Account account, double... values) {
        account.setUpdateTime(System.currentTimeMillis());
        // Status 1 is the up-to-date status, as in UpdateTestSupport's account.
        account.setStatus(1);
        // Clearing first makes the stored balances exactly the given values, in order. With no
        // values, the update stores none.
        account.getItems().clear();
        for (int i = 0; i < values.length; i++) {
            Amount amount = new Amount(values[i], "BYN", true);
            // The labels balance0, balance1 and so on are what the statistics screen shows before
            // each balance.
            amount.setLabel("balance" + i);
            account.getItems().add(amount);
        }
        AccountDao.saveAccountUpdate(context(), account, false);
    }

    static ActivityController<AccountsActivity> startMain() {
        ActivityController<AccountsActivity> controller = Robolectric.buildActivity(AccountsActivity.class).setup();
        // setup() leaves posted main-thread work pending until the looper is idled.
        idle();
        return controller;
    }

    /** Runs the main looper, also while loaders work in the background, until the check holds. */
    static void waitUntil(Callable<Boolean> check) throws Exception {
        // The limit is ten seconds of wall-clock time. The loop fails with "timed out" rather than
        // hanging.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before each check delivers results that loaders have posted. A check that
            // already holds returns without sleeping.
            idle();
            if (check.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static List<String> tabTitles(AccountsActivity activity) {
        // The tab layout's first child is the strip, with one TextView per tab in tab order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.accounts_tabs)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    static void selectTab(AccountsActivity activity, int index) {
        ((ViewPager) activity.findViewById(R.id.accounts_pager)).setCurrentItem(index);
        idle();
    }

    static AccountsListFragment listOf(AccountsActivity activity, int groupId) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The pager creates only some pages' fragments, so null can mean "not yet" as well as
            // "no such group".
            if (f instanceof AccountsListFragment && ((AccountsListFragment) f).getGroupId() == groupId) {
                return (AccountsListFragment) f;
            }
        }
        return null;
    }

    /** The text of a view in each row that the list's adapter binds. */
    static List<String> rowTexts(ListView list, int viewId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A fresh row is bound for each position instead of reading the ListView's children,
            // so rows off screen are included.
            View row = adapter.getView(i, null, list);
            TextView view = row.findViewById(viewId);
            // A hidden view counts as "", which keeps this list aligned with another column's
            // rowTexts.
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "");
        }
        return texts;
    }

    /** Long-presses the row at this position and picks the item from the context menu shown. */
    static void chooseFromContextMenu(ListView list, int position, String itemTitle) throws Exception {
        // getChildAt counts only laid-out rows, starting from the first visible one. A row
        // scrolled off screen fails the assertion.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue("row " + position + " is on screen", row != null);
        list.showContextMenuForChild(row);
        idle();
        chooseItem((AlertDialog) ShadowDialog.getLatestDialog(), itemTitle);
    }

    /** Clicks the item with this title in a list dialog. */
    static void chooseItem(AlertDialog dialog, String itemTitle) {
        ListView items = dialog.getListView();
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf compares the item's text whatever its type. Only the first match is
            // clicked.
            if (itemTitle.equals(String.valueOf(adapter.getItem(i)))) {
                items.performItemClick(adapter.getView(i, null, items), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // This is also reached when the dialog's list is empty.
        throw new AssertionError("no item " + itemTitle);
    }

    static void clickPositive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String string(int resId) {
        return context().getString(resId);
    }
}
