package com.zalnodor.balance.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.zalnodor.balance.R;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.util.AccountEvents;
import com.zalnodor.balance.util.AppSettings;
import com.zalnodor.balance.widget.WidgetUpdater;

/**
 * Entry points of the account update: each marks the accounts the request is about, as
 * AccountsService does for the same request, then queues an AccountUpdateTask.
 */
public final class UpdateScheduler {

    private UpdateScheduler() {
    }

    /**
     * Updates whatever is due and schedules the next pass.
     */
    public static void runAccountSync(Context context) {
        // A null request means no single command, just the accounts that are due.
        run(context, null);
    }

    /**
     * A manual refresh of one account (status 21 updates it whatever the network or time).
     */
    public static void runUpdateAccount(Context context, int accountId) {
        // Negative ids are ignored, and no run is queued.
        if (accountId < 0) return;
        AccountDao.setStatus(context, accountId, 21);
        run(context, null);
    }

    /**
     * Marks the accounts of a group the way the "update all" setting says, then updates them.
     */
    public static void runUpdateAllAccounts(Context context, int groupId) {
        // The marks are set before the task is queued, so the task sees them.
        markGroupForUpdate(context, groupId);
        run(context, null);
        WidgetUpdater.updateAllWidgets(context);
    }

    /**
     * Modes 0 to 2 pick how the group is marked: 0 all of it at once, 1 the accounts with automatic
     * update, 2 those without. Modes above 10 are seconds, so 3600 marks accounts not updated within
     * the last hour. Modes 3 to 10 mark nothing.
     */
    public static void markGroupForUpdate(Context context, int groupId) {
        int mode = AppSettings.getInstance(context).getUpdateAllOnClick();
        if (mode == 0) {
            AccountDao.markOutdated(context, System.currentTimeMillis(), true, 21, groupId);
        } else if (mode == 1) {
            AccountDao.markForRefresh(context, true, 2, groupId);
        } else if (mode == 2) {
            AccountDao.markForRefresh(context, false, 2, groupId);
        } else if (mode > 10) {
            // The product is in long milliseconds. Mode 3600 gives now minus 3600000 ms.
            AccountDao.markOutdated(context, System.currentTimeMillis() - mode * 1000L, false, 2, groupId);
        }
    }

    /**
     * Runs a provider command for one account, in the pro build or with a valid activation key
     * only.
     */
    public static void runExternalCommand(Context context, int accountId, String command) {
        if (!AppSettings.isSupported() && !AppSettings.isFirstFlag()) {
            Toast.makeText(context, context.getText(R.string.available_in_pro_version), Toast.LENGTH_SHORT).show();
            // Without the pro build or key, a plain update still runs. Only the command is
            // dropped.
            run(context, null);
            return;
        }
        AccountDao.setStatus(context, accountId, 21);
        Account account = AccountDao.loadAccount(context, accountId);
        // An account that cannot be loaded gives a null request, so only the usual update runs.
        run(context, account != null ? new AccountRequest(account, command) : null);
    }

    /**
     * The refresh tap of a widget: the account id is the last segment of the balanceby: URI.
     */
    public static void runWidgetIntent(Context context, Intent intent) {
        Uri data = intent.getData();
        // Intents without data or with another scheme are ignored.
        if (data == null || !"balanceby".equals(data.getScheme())) return;
        // A URI ending in /42 updates account 42. The last segment must be a number.
        runUpdateAccount(context, Integer.parseInt(data.getLastPathSegment()));
    }

    /**
     * After an outgoing call: updates the accounts set to refresh after a call.
     */
    public static void runRefreshDue(Context context) {
        AccountDao.setStatusForCallAccounts(context, 21);
        run(context, null);
    }

    private static void run(Context context, AccountRequest request) {
        // The application context is used because the queued task may outlive the caller.
        Context appContext = context.getApplicationContext();
        WidgetUpdater.initWidgets(appContext);
        // Listeners hear of the new statuses before the task runs.
        AccountEvents.notifyChanged(appContext);
        AccountUpdateTask task = new AccountUpdateTask(appContext);
        task.setRequest(request);
        // The task runs after any task already queued on the single background thread.
        BackgroundExecutor.executor.execute(task);
    }
}
