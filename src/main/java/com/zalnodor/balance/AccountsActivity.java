/*
 * Shows a swiping pager with one account list tab per group from GroupDao and a final
 * notifications tab, with SlidingTabLayout as its tab strip. The groups list is the adapter's only
 * data: onCreate fills it, and reloadPages refills it on each resume and on each update broadcast
 * that arrives while the screen is resumed. The selected tab index is saved to AppSettings on
 * every page change and read back at creation. A successful result for request 11 can open the
 * web-pay notice dialog.
 */
package com.zalnodor.balance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.zalnodor.balance.core.content.account.GroupDao;
import com.zalnodor.balance.core.model.Category;
import com.zalnodor.balance.dialog.WebPayNotificationDialog;
import com.zalnodor.balance.util.AccountPrefs;
import com.zalnodor.balance.util.AppSettings;
import com.zalnodor.balance.util.CategoryNames;
import com.zalnodor.balance.view.AccountsListFragment;
import com.zalnodor.balance.view.NotificationsFragment;
import com.zalnodor.balance.view.SlidingTabLayout;
import com.zalnodor.balance.view.ThemedActionBarActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: one tab of accounts per group, then the rules tab.
 */
public class AccountsActivity extends ThemedActionBarActivity {

    /**
     * Groups in tab order. The adapter reads this list live, so every change to it must be
     * followed by notifyDataSetChanged, as reloadPages does.
     */
    private final List<Category> groups = new ArrayList<>();
    private PagesAdapter adapter;

    /**
     * Groups come and go when accounts are moved, created or deleted, so the tabs follow the
     * service's update broadcast.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadPages();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);

        GroupDao.ensureDefaultGroup(this);
        groups.addAll(GroupDao.listGroups(this));

        ViewPager pager = findViewById(R.id.accounts_pager);
        adapter = new PagesAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        SlidingTabLayout tabs = findViewById(R.id.accounts_tabs);
        tabs.setViewPager(pager);
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Saved on every switch so that onCreate can reopen the same tab.
                AppSettings.getInstance(AccountsActivity.this).setSelectedGroupIndex(AccountsActivity.this, position);
            }
        });
        // Clamps the saved index to the last tab. Example: a saved 4 with two groups gives a count
        // of 3, so tab 2, the notifications page, opens.
        pager.setCurrentItem(Math.min(AppSettings.getSelectedGroupIndex(), adapter.getCount() - 1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so no broadcast arrives
        // while the screen is paused; the reload right after this catches changes made in that
        // time.
        registerReceiver(updateReceiver, new IntentFilter("com.zalnodor.balance.service.UpdateEvent"));
        reloadPages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must pair with the registration in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // NewAccountActivity.start asks for the web-pay notice after a new account of such a
        // provider.
        if (requestCode == 11 && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("EXTRA_SHOW_WEB_PAY_NOTIFICATION", false)) {
            new WebPayNotificationDialog().show(getSupportFragmentManager(), "webPayNotification");
            AccountPrefs.setWebPayDialogShown(this);
        }
    }

    /**
     * Rereads the groups into the same list object the adapter holds, then makes the pager check
     * each page's position again through getItemPosition.
     */
    private void reloadPages() {
        GroupDao.ensureDefaultGroup(this);
        groups.clear();
        groups.addAll(GroupDao.listGroups(this));
        adapter.notifyDataSetChanged();
    }

    /**
     * Pages live in the activity's fragment manager, where AccountGroupDialog and SortingDialog
     * look for the list of a group. A page's id is its group id, so a list keeps its fragment
     * when other groups come or go.
     */
    private final class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One page follows the groups for notifications, so the count is at least 1 even when
            // there are no groups.
            return groups.size() + 1;
        }

        @Override
        public Fragment getItem(int position) {
            return position < groups.size()
                    ? AccountsListFragment.newInstance(groups.get(position).getId())
                    : NotificationsFragment.newInstance();
        }

        @Override
        public long getItemId(int position) {
            return position < groups.size() ? groups.get(position).getId() : -1;
        }

        @Override
        public int getItemPosition(Object object) {
            // Any fragment other than a list is the notifications page, which always stays last,
            // at index groups.size().
            if (!(object instanceof AccountsListFragment)) {
                return groups.size();
            }
            // A list moves to its group's new index, and POSITION_NONE makes the pager drop it
            // when its group is gone. Example: groups [5, 9] becoming [9] moves the list of 9 from
            // 1 to 0 and removes the list of 5.
            int groupId = ((AccountsListFragment) object).getGroupId();
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getId() == groupId) {
                    return i;
                }
            }
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == groups.size()) {
                return getString(R.string.notifications);
            }
            String name = groups.get(position).getName();
            if (TextUtils.isEmpty(name)) {
                return getString(R.string.accounts_page_title);
            }
            // Names starting with "#" are looked up through CategoryNames, other names are shown
            // as they are, and an empty or null name gets the default title.
            return name.startsWith("#") ? CategoryNames.getCategoryName(AccountsActivity.this, name) : name;
        }
    }
}
