/*
 * Robolectric tests of the accounts screen and the statistics screen, built on the
 * ScreenTestSupport helpers. Each test first stores groups and accounts through the DAOs, then
 * starts an activity and reads its tabs, list rows or balances back from the views. Rows arrive
 * through a background loader, so checks on them come after a waitUntil poll. The rows helper
 * pairs each row's label with its first balance by position. It answers an empty list while the
 * group's fragment does not exist yet, so it can be polled.
 */
package com.zalnodor.balance;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalnodor.balance.view.AccountsListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zalnodor.balance.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;

/** The main screen and the statistics screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Drains background work before and after each test and clears preferences afterwards, so a
     * tab chosen in one test does not carry into the next.
     */
    @Rule
    public final TestIsolation isolation = new TestIsolation();

    @Test
    public void showsATabPerGroupAndEachAccountWithItsBalance() throws Exception {
        final int first = firstGroup();
        final int work = group("Work");
        account("Velcom", first, 12.5);
        account("Internet", work, 1234.75);

        final AccountsActivity activity = startMain().get();

        // The first group has no name: it is the accounts tab.
        assertEquals(Arrays.asList(string(R.string.accounts_page_title), "Work", string(R.string.notifications)),
                tabTitles(activity));
        // Without this wait the rows could be read from a loader that has not delivered yet, which
        // gives an empty list.
        waitUntil(() -> rows(activity, first).size() == 1 && rows(activity, work).size() == 1);
        // Every amount that account() stores is in BYN, and 12.5 shows with two decimals; 1234.75
        // also gets a thousands separator.
        assertEquals(Arrays.asList("Velcom 12.50 BYN"), rows(activity, first));
        assertEquals(Arrays.asList("Internet 1,234.75 BYN"), rows(activity, work));
    }

    @Test
    public void theChosenTabIsShownAgainOnTheNextStart() {
        group("Work");
        // Index 1 is the Work tab; the second start must restore it from the stored selection,
        // which TestIsolation clears only after the test.
        selectTab(startMain().get(), 1);

        AccountsActivity next = startMain().get();
        assertEquals(1, ((ViewPager) next.findViewById(R.id.accounts_pager)).getCurrentItem());
    }

    @Test
    public void statisticsFromAWidgetUriShowsThatAccountsBalances() {
        // Balances 12.5 and 3, then an update to 10 and 3, so balance0 drops by 2.50 and balance1
        // does not change.
        int id = account("Velcom", group("Home"), 12.5, 3);
        update(id, 10, 3);
        // An account in another group that must not appear, which shows that the id in the Uri
        // selects the account.
        account("Other", group("Work"), 99);

        Intent intent = new Intent(context(), StatisticsActivity.class)
                .setData(Uri.parse("balanceby://account/id/" + id));
        StatisticsActivity activity = Robolectric.buildActivity(StatisticsActivity.class, intent).setup().get();

        assertEquals("Velcom", ((android.widget.TextView) activity.findViewById(R.id.statistics_name)).getText().toString());
        ListAdapter balances = ((ListView) activity.findViewById(R.id.statistics_balances)).getAdapter();
        assertEquals(2, balances.getCount());
        // The two updates are milliseconds apart, so both the day and the month figures show the
        // 12.50 to 10.00 drop as -2.50.
        assertEquals("balance0: 10.00 BYN\nday: -2.50   month: -2.50", balances.getItem(0));
        assertEquals("balance1: 3.00 BYN\nday: 0.00   month: 0.00", balances.getItem(1));
    }

    /** "name balance" of each row of the group's tab. */
    static List<String> rows(AccountsActivity activity, int groupId) {
        AccountsListFragment list = listOf(activity, groupId);
        List<String> rows = new ArrayList<>();
        // The fragment may not be created yet; answering empty lets waitUntil keep polling.
        if (list == null) {
            return rows;
        }
        List<String> names = rowTexts(list.getListView(), R.id.row_label);
        List<String> balances = rowTexts(list.getListView(), R.id.row_balance0);
        for (int i = 0; i < names.size(); i++) {
            rows.add(names.get(i) + " " + balances.get(i));
        }
        return rows;
    }
}
