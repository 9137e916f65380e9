/*
 * Lists the notification and coloring rules, each joined with its account's balance. A
 * CursorLoader with id 1 feeds them into a cursor adapter. The list re-queries by restarting that
 * loader when the update broadcast arrives while the fragment is resumed, when a row's checkbox
 * changes a rule's status, and after a delete. List clicks open the edit dialog directly, and
 * options and context menu items go through handleMenuItem, which first records the rule under a
 * long-pressed row. Adding and editing both open NotificationAddDialog with this fragment as its
 * owner. The adapter appears only in onActivityCreated, so the callbacks that can run earlier
 * check it for null.
 */
package com.zalnodor.balance.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.zalnodor.balance.R;
import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.BalanceDao;
import com.zalnodor.balance.core.content.account.NotificationDao;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.model.Rule;
import com.zalnodor.balance.core.util.CursorUtils;
import com.zalnodor.balance.dialog.NotificationAddDialog;
import com.zalnodor.balance.util.AppSettings;
import com.zalnodor.balance.util.HelpUtils;

public final class NotificationsFragment extends ListFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {
    /**
     * Null until onActivityCreated; the receiver and reloadNotifications test for that.
     */
    private NotificationsAdapter adapter;
    /**
     * Set by a row click or a context menu item, then read by the edit and delete actions. Options
     * menu items carry no row, so they act on the last rule picked.
     */
    private Rule selectedNotification;
    /**
     * Registered only between onResume and onPause, so broadcasts that arrive while the fragment
     * is paused are missed.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( adapter != null )
                reloadNotifications ();
        }
    };

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts with no cursor, and rows appear once the loader delivers one. The layout argument
        // is not used by the adapter's constructor.
        adapter = new NotificationsAdapter(getActivity(), R.layout.notification_row_layout, null);
        setListAdapter(adapter);
        // A long press on a row opens notification_context_menu.
        registerForContextMenu(getListView());

        final LoaderManager loaderManager = getLoaderManager();
        // initLoader reuses a live loader with the same id, for example after a configuration
        // change. The id must match the one onCreateLoader accepts.
        loaderManager.initLoader(1, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        final IntentFilter intentFilter = new IntentFilter("com.zalnodor.balance.service.UpdateEvent");
        // Must stay paired with the unregister in onPause. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the cursor from the adapter when the view goes away. The loader still manages
        // the cursor's lifetime.
        adapter.swapCursor(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.notifications_list_fragment, container, false);
        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.notification_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every page of the main screen is offered each context item: only the page on screen
        // owns it, as the account lists do through their menu group.
        if (getUserVisibleHint() && handleMenuItem(item)) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.notifications_options_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options items carry no menu info, so handleMenuItem keeps the previous selection for
        // them.
        if (handleMenuItem(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * restartLoader drops the current query and runs it again, which refreshes the list after any
     * change to the rules.
     */
    public void reloadNotifications() {
        if ( adapter != null )
            getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        selectedNotification = getNotificationAt(position);
        showEditDialog(selectedNotification);
    }

    /**
     * Refuses with a toast when there are no active accounts. Without the supported flag, and
     * unless the first flag is set, it also refuses once three rows are loaded. The limit counts
     * the adapter's current rows, not the table.
     */
    private void showAddDialog( final int type ) {
        final FragmentActivity activity = getActivity();

        final boolean hasNoAccounts = AccountDao.countActiveAccounts(activity) == 0;
        if (hasNoAccounts) {
            Toast.makeText( activity, R.string.need_setup, Toast.LENGTH_LONG).show();
            return;
        }
        AppSettings.getInstance(activity);
        if ( !AppSettings.isSupported() ) {
            AppSettings.getInstance(activity);
            if ( !AppSettings.isFirstFlag() && adapter.getCount() >= 3 ) {
                Toast.makeText(activity, String.format(getString(R.string.free_version_limit), "3 " + getString(R.string.notifications)), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // type 1 is a notification rule, anything else a coloring rule
        NotificationAddDialog.newInstance(NotificationsFragment.this, (type == 1? R.string.new_notification_menu_label:R.string.new_coloring_menu_label), -1, type)
                .show(getActivity().getSupportFragmentManager(), NotificationAddDialog.TAG);
    }
    /**
     * Passes the rule's row id with type -1 for editing. The activity check skips calls made while
     * the fragment is detached.
     */
    private void showEditDialog( final Rule n ) {
        final FragmentActivity activity = getActivity();

        if (n != null && activity != null) {

            NotificationAddDialog.newInstance(NotificationsFragment.this, R.string.new_notification_menu_label, n.getRowId(), -1)
                    .show(activity.getSupportFragmentManager(), NotificationAddDialog.TAG);
        }
    }
    /**
     * The negative button does nothing. The positive one deletes the row matching the rule's _id
     * through the content resolver, then restarts the loader so the row disappears.
     */
    private void confirmDelete(final Rule n) {
        final FragmentActivity activity = getActivity();
        if (n != null && activity != null) {
            new AlertDialog.Builder(activity).setTitle(R.string.notification_delete_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final Context applicationContext = activity.getApplicationContext();
                            final int notificationId = n.getRowId();
                            applicationContext.getContentResolver().delete( BalanceContract.Notifications.NOTIFICATIONS_URI, "_id= ?", new String[]{String.valueOf(notificationId)});
                            reloadNotifications();
                        }

                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }
    /**
     * Only loader id 1 exists, and any other id throws. Rows are ordered by account id so that an
     * account's rules sit together.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 1) {
            return new CursorLoader(getActivity(), BalanceContract.Notifications.NOTIFICATIONS_WITH_BALANCE_URI, null, null, null, "notification_account_id ASC");
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * The callbacks are declared without type arguments, so the result arrives as an Object and is
     * cast back to Cursor.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        final Cursor cursor = (Cursor) data;
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference once the loader's cursor is no longer valid.
        adapter.swapCursor(null);
    }

    /**
     * Context items carry AdapterContextMenuInfo, whose position selects the rule before the
     * switch runs. An unknown id returns false, so the caller hands the item to the superclass.
     */
    private boolean handleMenuItem(MenuItem item) {
        if(item.getMenuInfo()!=null) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            this.selectedNotification = getNotificationAt(info.position);
        }

        switch (item.getItemId()) {
            case R.id.newNotificationMenuItem:
                showAddDialog(1);
                return true;
            case R.id.newColoringMenuItem:
                showAddDialog(2);
                return true;
            case R.id.editNotificationMenuItem:
                showEditDialog(selectedNotification);
                return true;
            case R.id.deleteNotificationMenuItem:
                confirmDelete(selectedNotification);
                return true;
            case R.id.helpNotificationMenuItem:
                HelpUtils.openHelp (getActivity().getApplicationContext(), "notifications.html");
                return true;
            default:
                break;
        }
        return false;
    }

    private Rule getNotificationAt(int position) {
        // For a cursor adapter, the item at a position is the shared cursor moved to that row, and
        // NotificationDao reads the rule from it.
        Cursor cursor = (Cursor) getListView().getItemAtPosition(position);
        final Rule n = NotificationDao.readNotification(getActivity(), cursor);
        return n;
    }

    /**
     * newView builds a row and stores its NotificationRowHolder in the view's tag, and bindView
     * reuses that holder each time the row is recycled.
     */
    final class NotificationsAdapter extends ResourceCursorAdapter {
        NotificationsAdapter(Context context, int layout, Cursor c) {
            // Always uses notification_row_layout with no starting cursor and no auto-requery,
            // whatever the arguments are.
            super(context, R.layout.notification_row_layout, null, false);
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            NotificationRowHolder holder = (NotificationRowHolder) view.getTag();
            holder.getLabel().setText(CursorUtils.getStringColumn(cursor, "account_name"));
            final int id = CursorUtils.getIntColumn(cursor, "_id" );
            final int status = CursorUtils.getIntColumn(cursor, "notification_status");
            final int type = CursorUtils.getIntColumn(cursor, "notification_type");
            final int action = CursorUtils.getIntColumn(cursor, "notification_action" );
            final String cond = CursorUtils.getStringColumn(cursor, "notification_condition_1");
            final String action_data = CursorUtils.getStringColumn(cursor, "notification_action_data_1");

            // Maps the rule type to a label. Types 4 to 9 append the rule's condition text, for
            // example "less" plus " 100". An unknown type leaves the label empty.
            String sType = "";
            switch (type) {
                case 1:
                    sType = context.getString(R.string.notification_type_on_changes);
                    break;
                case 2:
                    sType = context.getString(R.string.notification_type_on_decreasing);
                    break;
                case 3:
                    sType = context.getString(R.string.notification_type_on_increasing);
                    break;
                case 4:
                    sType = context.getString(R.string.notification_type_less) + " " + cond;
                    break;
                case 5:
                    sType = context.getString(R.string.notification_type_more) + " " + cond;
                    break;
                case 7:
                    sType = context.getString(R.string.notification_type_limit_reached) + " " + cond;
                    break;
                case 6:
                    sType = context.getString(R.string.notification_type_between) + " " + cond;
                    break;
                case 8:
                    sType = context.getString(R.string.notification_type_equals) + " " + cond;
                    break;
                case 9:
                    sType = context.getString(R.string.notification_type_not_equals) + " " + cond;
                    break;
                case 10:
                    sType = context.getString(R.string.notification_type_not_received);
                    break;
            }
            holder.getInfo().setText( sType );
            holder.getCheckBox().setChecked(status == 1);
            // The row id goes into the checkbox tag because the checkbox listener is attached once
            // in newView and must find which rule this recycled row shows now.
            holder.getCheckBox().setTag(id);
            // Any failure while drawing the balance is logged and leaves the row partly bound, for
            // example non-numeric action data in parseInt.
            try {
                // With no joined balance, the balance view is hidden and the icon shown.
                if (CursorUtils.isNullColumn(cursor, "notification_balance_id" )) {

                    holder.balanceView.setVisibility(View.GONE);
                    holder.getIcon().setVisibility(View.VISIBLE);
                } else {
                    Amount amount = BalanceDao.readBalanceWithSuffix(cursor, "0");
                    if (amount != null) {
                        holder.balanceView.setVisibility(View.VISIBLE);
                        holder.balanceView.setText(BalanceFormatter.formatBalance(amount));

                        // action 2 colors the balance instead of notifying
                        if ( action == 2 ) {
                            // The action data holds a color group index, so "1" gives the red
                            // background through applyBackground. The icon is made invisible
                            // rather than gone, so it keeps its space.
                            amount.setColor( Integer.parseInt(action_data) );
                            BalanceFormatter.applyBackground( holder.balanceView, amount );

                            holder.getIcon().setVisibility(View.INVISIBLE);
                        } else {
                            // Clears a colored background that a recycled row may still carry from
                            // an earlier coloring rule.
                            holder.balanceView.setBackgroundResource(0);
                            holder.getIcon().setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch ( Exception ex ) {
                Log.e ("BalanceDraw", ex.getMessage() );
            }
        }

        @Override
        public View newView(final Context context, Cursor cursor, ViewGroup parent) {
            final View view = super.newView(context, cursor, parent);
            final NotificationRowHolder viewHolder = new NotificationRowHolder(view);
            view.setTag(viewHolder);
            // A tap writes status 1 or 0 for that rule at once and then reloads the list.
            viewHolder.getCheckBox().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    final CheckBox checkBox = (CheckBox) view;
                    if (checkBox.getTag() != null) {
                        final int id = (Integer) checkBox.getTag();
                        ContentValues values = new ContentValues();
                        values.put("notification_status", checkBox.isChecked() ? 1 : 0);
                        NotificationDao.upsertNotification(context, id, values);
                        reloadNotifications ();
                    }
                }
            });
            return view;
        }
    }

    /**
     * Has an empty body.
     */
    @Override
    public void onClick(View view) {

    }

}
