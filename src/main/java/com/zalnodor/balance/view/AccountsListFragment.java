/*
 * Lists the accounts of one group from a cursor loader and turns taps and menu choices on them
 * into updates, statistics, edits, reports, moves, renames and deletions. The loader's cursor goes
 * to AccountCursorAdapter, which hands each row to AccountViewBinder, and every reload restarts
 * that same loader. The field currentAccount is shared by the context menu, the click handler, the
 * dialogs and the permission callbacks, so it must be set from the tapped row before an action
 * runs. An update broadcast received while the fragment is started reloads the list. Scroll
 * position feeds atTop and the ScrollListener.
 */
package com.zalnodor.balance.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.zalnodor.balance.NewAccountActivity;
import com.zalnodor.balance.R;
import com.zalnodor.balance.StatisticsActivity;
import com.zalnodor.balance.dialog.AccountGroupDialog;
import com.zalnodor.balance.dialog.BalanceConfigDialog;
import com.zalnodor.balance.dialog.SortingDialog;
import com.zalnodor.balance.core.exception.ProviderException;
import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.GroupDao;
import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.content.account.TextFileCache;
import com.zalnodor.balance.core.provider2.AccountProvider;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.RepositoryEntry;
import com.zalnodor.balance.core.repository.Provider;
import com.zalnodor.balance.core.repository.RepositoryManager;
import com.zalnodor.balance.core.util.AnalyticsTracker;
import com.zalnodor.balance.core.util.AppUtils;
import com.zalnodor.balance.core.util.CursorUtils;
import com.zalnodor.balance.service.UpdateScheduler;
import com.zalnodor.balance.util.AccountEvents;
import com.zalnodor.balance.util.AccountOrdering;
import com.zalnodor.balance.util.AccountPrefs;
import com.zalnodor.balance.util.AppSettings;
import com.zalnodor.balance.util.DeviceInfo;
import com.zalnodor.balance.util.MarketUtils;
import com.zalnodor.balance.util.PermissionUtils;
import com.zalnodor.balance.util.ProblemReportDialog;
import com.zalnodor.balance.util.ReportSender;
import com.zalnodor.balance.util.SupportedProviders;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

/**
 * Shows the accounts of a single group as a list, loaded by one cursor loader with id 0. It also
 * reports its scroll state through RefreshableList and serves both the context menu and the
 * options menu.
 */
@SuppressWarnings("deprecation")
public final class AccountsListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AbsListView.OnScrollListener, RefreshableList {

    /**
     * Image loading callback that puts the decoded bitmap into the target view, which it assumes
     * is an ImageView; on a null bitmap the view keeps whatever image it already showed.
     */
    private static final class BitmapImageViewer extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

        @Override
        public void onLoadingComplete(String imageUri, View imageView, Bitmap bitmap) {
            if (bitmap != null) {
                ((ImageView) imageView).setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Row adapter that gives each row view an AccountRowHolder and leaves the binding to
     * AccountViewBinder, passing it this fragment and its child fragment manager.
     */
    final class AccountCursorAdapter extends ResourceCursorAdapter {

        AccountCursorAdapter(Context context, int layout, Cursor c) {
            // The cursor argument is ignored and the adapter starts empty; rows appear only once
            // onLoadFinished swaps in the loader's cursor.
            super(context, layout, null, false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            return view;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = super.newView(context, cursor, parent);
            // The holder is stored in the view's tag so that bindView, which casts the tag back,
            // can reuse recycled views without finding the child views again.
            AccountRowHolder holder = new AccountRowHolder(v);
            v.setTag(holder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Relies on newView having set the tag; a view inflated elsewhere without an
            // AccountRowHolder tag would fail the cast.
            AccountViewBinder.bindAccountRow(
                    context, (AccountRowHolder) view.getTag(),
                    cursor, imageDisplayer,
                    getChildFragmentManager(), AccountsListFragment.this);
        }
    }

    private static final String ARG_GROUP_ID = "groupId";

    private AccountCursorAdapter adapter;

    /**
     * Account that the latest row click, context menu or context item was opened for; the options
     * menu, dialogs and permission results act on it, so it holds the last one chosen.
     */
    private Account currentAccount;

    private int groupId;

    private final BitmapImageViewer imageDisplayer = new BitmapImageViewer();
    protected ScrollListener scrollListener;
    /**
     * Starts true so an empty or unscrolled list counts as being at the top until onScroll reports
     * otherwise.
     */
    protected boolean atTop = true;
    /**
     * Problem description kept while the storage permission request with code 100 is pending, so
     * sendReport can be repeated with it once permission is granted.
     */
    private String pendingReportText;
    /**
     * Registered only between onStart and onStop; each update broadcast restarts the loader, and
     * the adapter check skips it before onActivityCreated has run.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                reloadAccounts();
            }
        }
    };

    /**
     * The group id goes into the arguments bundle so it survives recreation; onCreate reads it
     * back without a null check, so the fragment has to be built through this method.
     */
    public static AccountsListFragment newInstance(int groupId) {
        Bundle args = new Bundle();
        args.putInt(ARG_GROUP_ID, groupId);
        AccountsListFragment fragment = new AccountsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId = getArguments().getInt(ARG_GROUP_ID);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The row layout is chosen by theme: the light layout for a light theme, otherwise the
        // default one.
        adapter = new AccountCursorAdapter(getActivity(),
                AppUtils.isLightTheme(getActivity()) ? R.layout.account_row_layout_light : R.layout.account_row_layout,
                null);

        setListAdapter(adapter);
        getListView().setDivider(null);
        // Loader id 0 is the only id onCreateLoader accepts; initLoader reuses a loader that
        // already exists, for example after rotation, instead of querying again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnScrollListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        registerForContextMenu(getListView());
        // Paired with the unregister in onStop, so the receiver is registered exactly while the
        // fragment is started.
        getActivity().registerReceiver(updateReceiver, new IntentFilter("com.zalnodor.balance.service.UpdateEvent"));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // restore first visible position if needed
        if (getArguments().containsKey("ARG_FIRST_VISIBLE_POSITION")) {
            int position = getArguments().getInt("ARG_FIRST_VISIBLE_POSITION");
            getListView().setSelection(position);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // save first visible position for future use
        getArguments().putInt("ARG_FIRST_VISIBLE_POSITION",
                getListView().getFirstVisiblePosition());
    }

    @Override
    public void onDestroyView() {
        // The scroll listener is cleared before the view is torn down so onScroll is not called on
        // a fragment whose list is going away.
        getListView().setOnScrollListener(null);
        super.onDestroyView();
        // Detaching the cursor keeps the adapter from holding a cursor the loader owns once the
        // view is gone; swapCursor does not close it.
        adapter.swapCursor(null);
    }

    @Override
    public boolean isAtTop()
    {
        return atTop;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Offset is the scrolled distance estimated from the first child, assuming rows share its
        // height. Example: first visible position 0 with top 0 gives 0, so atTop is true; position
        // 2, top -10, height 80 gives 10 + 160 = 170, so atTop is false. With no child rows the
        // offset is 0.
        View topRow = view.getChildAt(0);
        int offset = topRow == null ?
                0 : -topRow.getTop() + view.getFirstVisiblePosition() * topRow.getHeight();
        atTop = offset == 0;

        if (scrollListener != null) {
            // The listener is told on every scroll event, not only when the value flips, so it may
            // receive the same state repeatedly.
            scrollListener.onTopChanged(atTop);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // do nothing
    }

    @Override
    public void setScrollListener(ScrollListener listener)
    {
        scrollListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.accounts_list_fragment, container, false);
        // The empty view is hidden when either the first flag or the supported flag is set, so in
        // that case an empty group shows no placeholder.
        if (AppSettings.getInstance().isFirstFlag() || AppSettings.getInstance().isSupported()) {
            root.findViewById(R.id.empty_view).setVisibility(View.GONE);
        }
        return root;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 comes from sendReport and 101 from shareReport; each action is repeated only if
        // the first result is a grant, and it reuses currentAccount, which must still point at the
        // same account.
        if (requestCode == 100 && grantResults.length > 0){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendReport(currentAccount, pendingReportText);
            }
        } else if (requestCode == 101 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareReport(currentAccount);
            }
        }
    }

    private Account getAccountAt(int position) {
        // The list's item at a position is the adapter's cursor moved to that row, which
        // AccountDao turns into an Account.
        Cursor item = (Cursor) getListView().getItemAtPosition(position);
        return AccountDao.fromCursor(getActivity(), item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Every item uses this fragment's group id as its menu group, so onContextItemSelected can
        // ignore selections from menus built by other fragments.
        menu.add(groupId, 201, 0, R.string.update_menu_label);
        menu.add(groupId, 202, 0, R.string.statistics_menu_label);

        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        // Remembered here so the item handlers and the report permission callbacks know which row
        // the menu belongs to.
        currentAccount = getAccountAt(position);

        // provider-specific commands, ids start at 301
        Account account = currentAccount;
        // A negative parent id marks a real account. Only real accounts get provider commands, edit,
        // go to provider and reports.
        if (account.getParentId() < 0) {
            AccountProvider provider = null;
            try {
                // Any exception while opening the provider or reading its commands is only
                // printed, and the menu is still built without the provider commands.
                provider = RepositoryManager.openProvider(getActivity(), account.getProviderType());
                if (provider instanceof Provider) {
                    Provider basicProvider = (Provider) provider;
                    String[] codes = basicProvider.getExternalCommands();
                    if (codes != null && codes.length > 0) {
                        int index = 0;
                        // Command ids run 301, 302, ... in the provider's order; handleContextItem
                        // maps an id back by subtracting 301, so the order must match
                        // getExternalCommands there. Example: three codes give ids 301 to 303.
                        for (String ccode : codes) {
                            String cname = basicProvider.getCallbackValue(ccode);
                            menu.add(groupId, 301 + index++, 0, "* " + cname);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (SupportedProviders.isSupported(currentAccount)){
            menu.add(groupId, 401, 0, R.string.search_credits_account_menu_label);
        }
        menu.add(groupId, 203, 0, R.string.config_balances_menu_label);
        // Sub accounts (a non-negative parent id) are offered rename instead of edit.
        if (currentAccount.getParentId() < 0) {
            menu.add(groupId, 204, 0, R.string.edit_account_menu_label);
        } else {
            menu.add(groupId, 206, 0, R.string.rename_virtual_account_menu_label);
        }
        menu.add(groupId, 207, 0, R.string.sort_menu_label);
        menu.add(groupId, 208, 0, R.string.move_to_group_menu_label);
        menu.add(groupId, 209, 0, R.string.delete_account_menu_label);

        if (currentAccount.getParentId() < 0) {
            menu.add(groupId, 210, 0, R.string.go_to_provider_menu_label);

            // Report items appear only when report storing is enabled; viewing the report
            // additionally needs the supported or first flag.
            if (AppSettings.getInstance(getActivity()).isStoreReports()) {
                menu.add(groupId, 211, 0, R.string.send_report_menu_label);
                if (AppSettings.getInstance(getActivity()).isSupported() || AppSettings.getInstance(getActivity()).isFirstFlag())
                    menu.add(groupId, 212, 0, R.string.view_report_menu_label);
            }
        }
    }

    @Override
    // context menu now
    public boolean onContextItemSelected(MenuItem item) {
        // Android offers a context item to every fragment in turn; matching the group id keeps
        // other lists' fragments from acting on this menu, and false lets the selection pass on.
        if (item.getGroupId() == groupId) {
            return handleContextItem(item) || super.onContextItemSelected(item);
        }

        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.accounts_options_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem itemUpdate = menu.findItem(R.id.updateAllMenuItem);
        // The update-all item is shown only when the configured update-all action type is 1.
        itemUpdate.setVisible(AppSettings.getInstance(getActivity()).getUpdateAllActionType() == 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options menu items carry no menu info, so handleContextItem works on whichever account
        // was last stored in currentAccount.
        return handleContextItem(item) || super.onOptionsItemSelected(item);
    }

    public void reloadAccounts() {
        if (adapter != null) {
            // Restarting rather than initializing forces a new query even though loader 0 already
            // exists; before onActivityCreated the adapter is null and nothing happens.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    public int getGroupId() {
        return groupId;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        currentAccount = getAccountAt(position);

        int onclickaction = AppSettings.getInstance(getActivity()).getAccountOnClick();

        // The click action setting picks what a tap does: 0 statistics, 1 update, 2 balance config
        // dialog, 3 edit; any other value does nothing.
        switch (onclickaction) {
            case 1: {
                //full update
                if (AppSettings.isSupported() || AppSettings.isFirstFlag() || position < 5) {
                    refreshAccount(currentAccount);
                } else {
                    String outText = getString(R.string.free_version_limit, 5);
                    Toast.makeText(getActivity(), outText, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case 0: {
                openStatistics(currentAccount);
            }
            break;
            case 2: {
                showEditDialog(currentAccount);
            }
            break;
            case 3: {
                editAccount(currentAccount);
            }
            break;
            default:

        }
    }

    private void editAccount(Account account) {
        // The account is saved to AccountPrefs before the editor opens with its id and group id.
        AccountPrefs.saveAccount(getActivity(), account);
        NewAccountActivity.startForEdit(getActivity(), account.getId(), account.getGroupId());
    }

    private void openStatistics(Account account) {
        StatisticsActivity.start(getActivity(), account.getId());
    }

    private void showEditDialog(Account account) {
        // A new account has no balances yet, so only a wait message is shown until its first
        // update.
        if (account.isNew()) {
            Toast.makeText(getActivity(), getString(R.string.config_wait_first_update_message),
                    Toast.LENGTH_LONG).show();
        } else {
            BalanceConfigDialog dialog = BalanceConfigDialog.newInstance(this, account.getName(),
                    account.getId());
            dialog.show(getFragmentManager(), BalanceConfigDialog.TAG);
        }
    }

    private void refreshAccount(Account account) {
        // A positive parent id holds the id of another account. That account is loaded and updated in
        // its place.
        if (account.getParentId() > 0) {
            account = AccountDao.loadAccount(getActivity().getApplicationContext(), account.getParentId());
        }
        // The update runs for the parent account's id when the parent was loaded above, otherwise
        // for the account itself.
        UpdateScheduler.runUpdateAccount(getActivity(), account.getId());
    }

    public void sendReport(Account account, String text) {
        // Without storage permission the request is made with code 100 and the text is kept;
        // onRequestPermissionsResult calls this again after a grant.
        if (!PermissionUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            pendingReportText = text;
            return;
        }
        // The report needs the cached text stored for this account; if it is empty, nothing is
        // sent and the user is asked to wait for the first update.
        String bpText = TextFileCache.readText(getActivity().getApplicationContext(), account.getId());
        if (!TextUtils.isEmpty(bpText)) {
            // send report now
            String deviceInfo = DeviceInfo.getDeviceInfo();
            deviceInfo += "\n" + DeviceInfo.getAppInfo();
            // The report body is device info, app info, the user's description and then the cached
            // text, each on its own line.
            deviceInfo += "\n" + text + "\n" + bpText;

            StringBuilder sb = new StringBuilder();

            // The subject is built as a fixed prefix, the provider name, the app version with a
            // plus sign when supported or first flag is set, and the account's error message if it
            // has one, each followed by a colon. If the package lookup fails, the version part and
            // its colon are left out.
            sb.append("BalanceBY:")
                    .append(RepositoryManager.getProviderName(getActivity(), account.getProviderType()));

            RepositoryEntry repository = RepositoryDao.getRepository(getActivity(), account.getProviderType());

            sb.append(":");
            try {
                sb.append(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
                if (AppSettings.getInstance(getActivity()).isSupported() || AppSettings.getInstance(getActivity()).isFirstFlag())
                    sb.append( "+");
                sb.append(":");
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            if (account.hasError()) {
                sb.append(account.getErrorMessage()).append(":");
            }
            sb.append(" ");
            ReportSender.sendReport(getActivity(), repository, account, sb.toString(), deviceInfo);
        } else {
            Toast.makeText(getActivity(), getString(R.string.config_wait_first_update_message),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void shareReport(Account account) {
        final Context context = getActivity();
        // Uses request code 101, so onRequestPermissionsResult calls shareReport again after a
        // grant; no text has to be kept here.
        if (!PermissionUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            return;
        }
        String bpText = TextFileCache.readText(context.getApplicationContext(), account.getId());
        if (!TextUtils.isEmpty(bpText)) {
            // send report now
            RepositoryEntry repository = RepositoryDao.getRepository(context, account.getProviderType());
            ReportSender.viewReport(context, repository, bpText);
        } else {
            Toast.makeText(context, getString(R.string.config_wait_first_update_message),
                    Toast.LENGTH_LONG).show();
        }
    }

    public void moveAccountToGroup(int accountId, int groupId) {
        ContentValues values = new ContentValues();
        values.put("account_group", groupId);
        // The account goes to the end of the target group: one past the highest order index there.
        // Example: highest index 4 gives 5.
        values.put("account_order_index",
                AccountDao.getMaxOrderIndex(getActivity(), groupId) + 1);
        getActivity().getContentResolver().update(
                BalanceContract.Accounts.ACCOUNTS_URI,
                values, "_id = ?", new String[]{String.valueOf(accountId)}
        );
        // The account's former group may now be empty, so unused groups are removed before
        // listeners are notified of the change.
        GroupDao.deleteUnusedGroups(getActivity().getApplicationContext());
        AccountEvents.notifyChanged(getActivity());
    }

    public void showCreateGroupDialog(final int accountId) {
        final EditText input = new EditText(getActivity());
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.create_new_group)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The typed name is saved as a group with -1 passed as the id, and the id
                        // returned is where the account is moved.
                        int groupId = GroupDao.saveGroup(getActivity(), -1, input.getText().toString());
                        moveAccountToGroup(accountId, groupId);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Ignore.
                    }
                })
                .setView(input)
                .create();

        // Asks for the soft keyboard to be visible as soon as the dialog opens, so the name can be
        // typed at once.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    public void applyMoveAction(int accountId, int moveAction) {
        // Moves the account within this fragment's group by one of AccountOrdering.MoveAction.
        new AccountOrdering().moveAccount(getActivity().getApplicationContext(), accountId, moveAction, this.groupId);
        // Reloads so the list shows the order written by AccountOrdering.
        reloadAccounts();
    }

    private boolean handleContextItem(MenuItem item) {
        // item from the context menu: take the account it was opened for
        if (item.getMenuInfo() != null) {
            // Context items carry the row they were opened for, so the account is read again here;
            // that keeps it right even if currentAccount was changed by another tap since the menu
            // was built.
            int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            currentAccount = getAccountAt(position);
        }

        final FragmentActivity activity = getActivity();

        // These two ids come from the options menu resource; the plain numbers below match the ids
        // added in onCreateContextMenu.
        if (item.getItemId() == R.id.newAccountMenuItem) {
            NewAccountActivity.start(activity, groupId);
            return true;
        } else if (item.getItemId() == R.id.updateAllMenuItem) {
            refresh();
            return true;
        }
        if (item.getItemId() == 204) {
            editAccount(currentAccount);
            return true;
        }

        if (item.getItemId() == 202) {
            openStatistics(currentAccount);
            return true;
        }

        if (item.getItemId() == 401) {
            Context context = getActivity();
            if (context != null) {
                PackageManager packageManager = context.getPackageManager();
                try {
                    // Opens the installed credit app with the calling package name as an extra; a
                    // missing launch intent is handled like a missing package and opens the app's
                    // store page.
                    Intent launchIntent = packageManager.getLaunchIntentForPackage("by.mobilebank.credit");
                    if (launchIntent == null) {
                        throw new PackageManager.NameNotFoundException();
                    }
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launchIntent.putExtra("CallingPackage", context.getPackageName());
                    context.startActivity(launchIntent);
                } catch (PackageManager.NameNotFoundException e) {
                    // the app is not installed
                    MarketUtils.openAppPage(context, "by.mobilebank.credit");
                }
            }
            return true;
        }

        if (item.getItemId() == 203) {
            showEditDialog(currentAccount);
            return true;
        }

        if (item.getItemId() == 209) {
            // Copied into a final local so the dialog callback deletes the account chosen now,
            // even if currentAccount changes before the user confirms.
            final Account account = currentAccount;

            new AlertDialog.Builder(activity)
                    .setTitle(R.string.account_delete_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // BEFORE DELETING sending statistics
                            YandexMetrica.reportEvent("providerDidRemove", RepositoryManager.getProviderInfo(activity, account));
                            // deleting
                            AccountDao.deleteAccount(activity.getApplicationContext(), account.getId());
                            // Deleting the last account of a group leaves that group unused, so
                            // empty groups are removed before the list reloads.
                            GroupDao.deleteUnusedGroups(activity);
                            reloadAccounts();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Ignore.
                        }
                    })
                    .show();
            return true;
        }
        // Rename is offered only for sub accounts; it saves the whole account with the new name
        // from the prefilled field and then reloads.
        if (item.getItemId() == 206) {
            final Account account = currentAccount;
            final FragmentActivity finalActivity = activity;
            final EditText input = new EditText(activity);
            input.setText(account.getName());
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.rename_virtual_account_menu_label)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Only the shown name changes; the field is prefilled with it.
                            account.setName(input.getText().toString());
                            AccountDao.saveAccount(finalActivity, account);
                            Toast.makeText(activity.getApplicationContext(), getString(R.string.account_stored_message), Toast.LENGTH_LONG).show();
                            reloadAccounts();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Ignore.
                        }
                    })
                    .setView(input)
                    .create();

            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
            return true;
        }
        if (item.getItemId() == 210) {
            Account account = currentAccount;
            String url = RepositoryManager.getProviderUrl(getActivity(), account.getProviderType());
            // An empty provider URL is skipped silently, with no message shown.
            if (!TextUtils.isEmpty(url)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            return true;
        }
        if (item.getItemId() == 211) {
            // The description is asked first; sendReport may then stop for a permission request,
            // keeping the text in pendingReportText.
            ProblemReportDialog.showProblemDialog(getContext(), R.string.describe_your_problem, new ProblemReportDialog.ProblemDescriptionListener() {
                @Override
                public void onDescribed(String text) {
                    sendReport(currentAccount, text);
                }
            });
            return true;
        }
        if (item.getItemId() == 212) {
            shareReport(currentAccount);
            return true;
        }
        if (item.getItemId() == 201) {
            refreshAccount(currentAccount);
            return true;
        }
        if (item.getItemId() == 208) {
            Account account = currentAccount;
            AccountGroupDialog groupDialog = AccountGroupDialog.newInstance(null, getString(R.string.move_to_group_menu_label), account.getId(), groupId);
            groupDialog.show(getFragmentManager(), AccountGroupDialog.TAG);
            return true;
        }
        if (item.getItemId() == 207) {
            Account account = currentAccount;
            SortingDialog dialog = SortingDialog.newInstance(null, getString(R.string.sort_menu_label), account.getId(), groupId);
            dialog.show(getFragmentManager(), SortingDialog.TAG);
            return true;
        }
        // Ids 301 to 325 map to at most 25 provider commands; the offset from 301 indexes the
        // array from getExternalCommands, which must return the same order as when the menu was
        // built.
        if (item.getItemId() >= 301 && item.getItemId() < 326) {
            // provider-specific command
            try {
                int buttonIndex = item.getItemId() - 301;
                // Only ProviderException is caught here; other failures while opening the provider
                // or running the command leave this method.
                Provider provider = (Provider) RepositoryManager.openProvider(activity, currentAccount.getProviderType());
                if (provider != null && provider.getExternalCommands().length > 0) {
                    UpdateScheduler.runExternalCommand(activity, currentAccount.getId(), provider.getExternalCommands()[buttonIndex]);
                    return true;
                }
            } catch (ProviderException e) {
                e.printStackTrace();
            }


        }
        // Unknown items return false so the caller can hand them to the superclass.
        return false;
    }


    @Override
    public void refresh() {
        // Queues an update of every account in this fragment's group; both the update-all item and
        // the RefreshableList contract use it.
        UpdateScheduler.runUpdateAllAccounts(getActivity(), groupId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only id 0 is used, so any other id is a programming error and fails loudly.
        if (id != 0) {
            throw new RuntimeException();
        }
        // Selects this group's accounts with their balances, leaving out those with status 102, in
        // the group's stored order, which is the order the move and sort actions write.
        return new CursorLoader(
                getActivity(),
                BalanceContract.Accounts.ACCOUNTS_WITH_BALANCES_URI,
                null, "account_status<>102 AND " +
                "account_group=" + groupId,
                null,
                "account_order_index");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        // Once per calendar day the rows are also walked to track a screen for each account's
        // repository; processAccounts moves the cursor, so the first row is selected again below.
        if (isDayChanged()) {
            processAccounts(data);
        }

        if (data != null && data.moveToFirst()) {
            final Collection<String> repoIds = new ArrayList<>();
            do {
                // Provider type ids are collected on the main thread so the background task gets a
                // plain list and never touches the loader's cursor.
                String id = CursorUtils.getStringColumn(data, "account_provider_type");
                if (!TextUtils.isEmpty(id))
                    repoIds.add(id);
            } while (data.moveToNext());
            if (!repoIds.isEmpty()) {
                // look up the repositories in the background
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached by the time the pool thread runs, so
                        // it stops when there is no activity.
                        FragmentActivity activity = getActivity();
                        if (activity == null)
                            return;
                        StringBuilder whereBuilder = new StringBuilder();
                        whereBuilder.append("repository_id").append(" in (");
                        boolean writeComa = true;
                        for (String id : repoIds) {
                            // The flag leaves out the separator before the first id, giving a list
                            // such as 'a', 'b' inside the parentheses.
                            if (writeComa) writeComa = false;
                            else whereBuilder.append(", ");

                            whereBuilder.append("'").append(id).append("'");
                        }
                        whereBuilder.append(") ");

                        Cursor c = null;
                        String cId = null;
                        try {
                            c = activity.getContentResolver().query(BalanceContract.Repository.REPOSITORY_URI,
                                    new String[]{"repository_id", "repository_xml"},
                                    whereBuilder.toString(), null, null);
                            if (c != null)
                                if (c.moveToFirst()) {
                                    do {
                                        cId = CursorUtils.getStringColumn(c, "repository_id");
                                        String cXML = CursorUtils.getStringColumn(c, "repository_xml");
                                        // The engagement event fires at most once per load: the
                                        // loop stops at the first repository whose id or xml
                                        // contains the marker.
                                        if (!TextUtils.isEmpty(cId) && cId.contains("inet_by_") ||
                                                !TextUtils.isEmpty(cXML) && cXML.contains("inet_by_")) {
                                            Apptentive.engage(activity, "by_provider");
                                            break;
                                        }
                                    } while (c.moveToNext());
                                }

                        } catch (Exception e) {
                            Log.e("", "run: ", e);
                        } finally {
                            // The cursor is closed on every path, including after an exception or
                            // the early break.
                            CursorUtils.closeQuietly(c);
                        }
                    }
                });
            }
        }
        // The adapter gets the same cursor the loader owns; swapCursor does not close the old one,
        // since the loader manages its cursors.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Called when the loader's cursor is about to be closed, so the adapter must let go of it
        // first.
        adapter.swapCursor(null);
    }

    private synchronized boolean isDayChanged() {
        boolean isDayChanged = false;
        long todayMillis = getTodayMillis();
        long lastSentUsedAccountTime = AccountPrefs.getLastSentUsedAccountTime(getActivity());
        // Compares the stored time with today's midnight, so it is true after midnight passes and
        // also before any time was ever stored. Example: a stored value for yesterday's midnight
        // differs and gives true.
        if (lastSentUsedAccountTime != todayMillis) {
            isDayChanged = true;
        }
        return isDayChanged;
    }

    private synchronized void processAccounts(Cursor data) {
        long todayMillis = getTodayMillis();
        // The day is stored before the walk, so the walk is not repeated on later loads the same
        // day even if tracking fails partway.
        AccountPrefs.setLastSentUsedAccountTime(getActivity(), todayMillis);

        // Uses moveToNext, so it starts at the first row only when the cursor still sits before
        // it, as a freshly loaded cursor does.
        while (data.moveToNext()) {
            Account account = AccountDao.fromCursor(getActivity(), data);
            RepositoryEntry repository = RepositoryDao.getRepository(getActivity(), account.getProviderType());
            if (repository != null) {
                String screenName = repository.getXml();
                // The repository's xml is passed as the screen name; accounts with no repository
                // entry are skipped.
                AnalyticsTracker.trackScreen(getActivity(), screenName);
            }
        }
    }

    private synchronized long getTodayMillis() {
        // Truncates the current time to midnight in the default time zone, so every call on the
        // same day returns the same value; that equality is what isDayChanged relies on.
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.MILLISECOND, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        return instance.getTimeInMillis();
    }

    public int getGroupIdValue() {
        return groupId;
    }
}
