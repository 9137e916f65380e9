/*
 * Refreshes account balances one account at a time and keeps the update chain going. execute
 * checks that the repository URI has rows, calls refreshAccount, then runs AccountTracker, and
 * signals the job callback in its finally block. refreshAccount takes a pending AccountRequest or
 * the next due account that has a provider, applies network and timing rules, and loads the alert
 * rules. It then hands the account to a provider whose UpdateResultListener saves results, redraws
 * widgets and applies those rules. After the fetch, scheduleNextUpdate either refreshes the next
 * account at once or books a job or alarm for the earliest stored update time.
 */
package com.zalnodor.balance.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalnodor.balance.R;
import com.zalnodor.balance.VersionUtils;
import com.zalnodor.balance.notification.NotificationHelper;
import com.zalnodor.balance.core.exception.ProviderException;
import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.BalanceDao;
import com.zalnodor.balance.core.content.account.NotificationDao;
import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.content.account.TextFileCache;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.model.Rule;
import com.zalnodor.balance.core.provider2.AccountProvider;
import com.zalnodor.balance.core.provider2.ProviderListener;
import com.zalnodor.balance.core.repository.RepositoryManager;
import com.zalnodor.balance.core.util.CursorUtils;
import com.zalnodor.balance.core.util.ErrorLog;
import com.zalnodor.balance.receiver.AlarmReceiver;
import com.zalnodor.balance.util.AccountEvents;
import com.zalnodor.balance.util.AppSettings;
import com.zalnodor.balance.widget.WidgetUpdater;

import java.util.List;

public class AccountUpdateTask extends AccountTaskBase {
    public static final String TAG = "";

    private final Resources resources;
    /**
     * Optional one-shot request for a specific account and command. fetchBalance clears it in its
     * finally block, so later passes pick accounts from the database.
     */
    private AccountRequest request;
    /**
     * Alert rules for the account being fetched. They are loaded in refreshAccount before
     * fetchBalance and read by UpdateResultListener when results arrive.
     */
    private List<Rule> rules;
    /**
     * Null when the task does not run inside a scheduled job.
     */
    private final AccountJobService.JobFinishedCallback jobCallback;

    public AccountUpdateTask(@NonNull Context context, @Nullable AccountJobService.JobFinishedCallback callback) {
        super(context);
        this.resources = context.getResources();
        this.jobCallback = callback;
    }

    public AccountUpdateTask(@NonNull Context ctx) {
        this(ctx, null);
    }

    @Override
    final void execute() {
        try {
            int accountCount = CursorUtils.queryIntValue(context,
                    BalanceContract.Repository.REPOSITORY_URI,
                    "count(*)", null);
            // With no rows at the repository URI, no provider can exist, so the whole pass is
            // skipped.
            if (accountCount > 0) {
                refreshAccount();
                new AccountTracker(context).execute();
            }
        } catch (Exception e) {
            Log.e(TAG, "run: ", e);
        } finally {
            // Runs after success, early returns and exceptions alike, so the job service always
            // reaches jobFinished.
            if (jobCallback != null) {
                jobCallback.onFinished();
            }
        }
    }

    public final void setRequest(AccountRequest request) {
        this.request = request;
    }

    private void refreshAccount() {
        // Returns while another fetch holds the update lock, so a second provider does not start
        // during a running fetch.
        if (UpdateLock.isLocked()) return;
        Account account;
        String command = null;
        // A pending request forces its account even when another account is due sooner; without a
        // request the command stays null.
        if (request != null) {
            account = request.getAccount();
            command = request.getCommand();
        } else {
            account = findNextAccount();
        }
        if (account == null) return;

        final AppSettings settings = AppSettings.getInstance(context);
        // Example: if the account's next update time is 60000 ms ahead of now, this is false even
        // on an allowed network.
        boolean shouldUpdate = isNetworkAllowed(settings.isNetworkUse3G(), settings.isNetworkUseWiFi())
                && System.currentTimeMillis() >= account.getNextUpdateTime();
        // An account with real update time 0, or with status 21, is refreshed regardless of
        // network rules and schedule.
        if (account.getRealUpdateTime() == 0L)
            shouldUpdate = true;
        if (account.getStatus() == 21)
            shouldUpdate = true;
        if (!shouldUpdate) return;
        WidgetUpdater.updateAccountWidgets(context, account.getId());
        rules = NotificationDao.listByAccounts(context, AccountDao.getActiveAccountIds(context,
                account.getId()));
        fetchBalance(account, command);
    }

    /**
     * Returns true only when the active network is available and connected and its type is
     * enabled. Mobile, WiMAX and Bluetooth count under the 3G setting; Wi-Fi and Ethernet count
     * under the Wi-Fi setting. Example: Wi-Fi connected with only 3G enabled gives false.
     */
    private boolean isNetworkAllowed(boolean is3GAllowed, boolean isWiFiAllowed) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected())
                && ((is3GAllowed &&
                    (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                        || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX
                        || networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH))
                || (isWiFiAllowed &&
                    (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                       || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)));
    }

    /**
     * Asks repeatedly for the next due account. Each account whose provider type has no repository
     * is given status 103, and the query runs again. Returns null once no account is returned.
     */
    private Account findNextAccount() {
        while (true) {
            Account account = AccountDao.loadNextToUpdate(context);
            if (account == null) return null;
            if (hasProvider(account)) return account;
            AccountDao.setStatus(context, account.getId(), 103);
        }
    }

    private boolean hasProvider(Account account) {
        return RepositoryDao.getRepository(context, account.getProviderType()) != null;
    }

    /**
     * Fetch account balance
     *
     * @param account account to update
     */
    private void fetchBalance(Account account, String command) {
        try {
            if (account != null) {
                // The lock is taken before the provider runs and released in the finally block,
                // even after an exception. The repository check is repeated here because a
                // requested account never passes through findNextAccount.
                UpdateLock.lock();
                requestPhonePermission(account);
                if (RepositoryDao.getRepository(context, account.getProviderType()) != null) {
                    AccountProvider provider = RepositoryManager.createProvider(context,
                            account.getProviderType(), true);
                    if (provider != null) {
                        provider.setAccount(account);
                        provider.setPendingCallback(command);
                        provider.setListener(new UpdateResultListener());
                        provider.refresh();
                    }
                }
            }
        } catch (ProviderException e) {
            // Both failure paths store status 100, a message and a next update time computed with
            // 0 as the delay argument. A provider error records its code followed by the localized
            // XML error text.
            AccountDao.setStatusWithError(context, account.getId(), 100,
                    e.getErrorCode() + ": " + resources.getString(com.zalnodor.balance.R.string.xml_error),
                    AccountDao.calculateNextUpdateTime(account, 0L));
        } catch (Exception e) {
            AccountDao.setStatusWithError(context, account.getId(), 100,
                    e.getMessage(), AccountDao.calculateNextUpdateTime(account, 0L));
        } finally {
            request = null;
            UpdateLock.unlock();
        }
        // Runs after the lock is released, because scheduleNextUpdate returns early while the lock
        // is held.
        scheduleNextUpdate();

    }

    private void scheduleNextUpdate() {
        if (UpdateLock.isLocked()) return;
        // If no account is due, the earliest stored update time is scheduled when it is positive.
        // Otherwise 0 is passed, which refreshes the next account immediately.
        if (findNextAccount() == null) {
            long update = AccountDao.getNextUpdateTime(context);
            if (update > 0L) scheduleUpdate(update);
        } else {
            scheduleUpdate(0L);
        }
    }

    private void scheduleUpdate(long nextUpdateTime) {
        // Long.MAX_VALUE means there is nothing to schedule.
        if (nextUpdateTime < Long.MAX_VALUE) {
            // A time of 0, or one less than 5 s away, refreshes in this thread. The call re-enters
            // fetchBalance and scheduleNextUpdate until nothing is due soon. Example: 3000 ms
            // ahead refreshes now, while 60000 ms ahead is scheduled.
            if (nextUpdateTime == 0L || nextUpdateTime - System.currentTimeMillis() < 5 * 1000L) {
                refreshAccount();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.d(TAG, "updateOrSchedule() called with: nextUpdateTime = [" + nextUpdateTime + "]");
                    JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    // Every schedule call uses job id 103, so JobScheduler replaces the pending
                    // job instead of adding another.
                    JobInfo.Builder builder = new JobInfo.Builder(103, new ComponentName(context,
                            AccountJobService.class));

                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder.setRequiresBatteryNotLow(true);
                    }

                    // The period is the remaining delay; for example, an update one minute away
                    // gives 60000 ms.
                    builder.setPeriodic(nextUpdateTime - System.currentTimeMillis());
                    builder.setPersisted(true);
                    jobScheduler.schedule(builder.build());
                    return;
                }

                // Before Lollipop, a one-shot RTC wake-up alarm at the absolute update time
                // broadcasts to AlarmReceiver, which starts the next sync.
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(context, AlarmReceiver.class);
                am.set(AlarmManager.RTC_WAKEUP, nextUpdateTime, PendingIntent.getBroadcast(context,
                    0, intent, PendingIntent.FLAG_ONE_SHOT));
                Log.d(TAG, "nextUpdateTime=" + nextUpdateTime
                    + "; delta=" + (nextUpdateTime - System.currentTimeMillis()));
            }
        }
    }

    private void requestPhonePermission(Account account) {
        if (!VersionUtils.isRuntimePermissionSupported()) return;
        // Only accounts whose refresh-after-call interval is not -1 need call state, so only they
        // broadcast a request for READ_PHONE_STATE, the permission behind the phone state
        // broadcasts OutgoingCallReceiver reads.
        if (account.getRefreshIntervalAfterCall() != -1) {
            Intent intentAction = new Intent("REQUEST_NEW_PERMISSION_INTENT");
            intentAction.putExtra("PERMISSION_EXTRA", Manifest.permission.READ_PHONE_STATE);
            context.sendBroadcast(intentAction);
        }
    }

    /**
     * Both callbacks stamp the update time only when the account has no error, then save the
     * account, redraw its widgets, notify change listeners and apply alert rules. The provider
     * callback also stores a text report when report storage is on.
     */
    private final class UpdateResultListener implements ProviderListener {

        @Override
        public final void onProviderUpdated(AccountProvider provider) {
            Account account = provider.getAccount();
            if (!account.hasError()) {
                account.setUpdateTime(System.currentTimeMillis());
            }
            int id = AccountDao.saveAccountUpdate(context, account, true);
            WidgetUpdater.updateAccountWidgets(context, id);
            final AppSettings settings = AppSettings.getInstance(context);
            if (settings.isStoreReports()) {
                TextFileCache.writeText(context, id, ErrorLog.buildReport(provider, true));
            }
            notifyAccountAlerts(id);
            AccountEvents.notifyChanged(context);
        }

        @Override
        public final void onAccountUpdated(Account account) {
            if (!account.hasError()) {
                account.setUpdateTime(System.currentTimeMillis());
            }
            int id = AccountDao.saveAccountUpdate(context, account, true);
            WidgetUpdater.updateAccountWidgets(context, id);
            AccountEvents.notifyChanged(context);
            notifyAccountAlerts(id);
        }

        /**
         * Reloads the saved account by id. For each rule it looks for the balance item whose id
         * equals the rule's balance id, and skips rules with no balance or no matching item.
         */
        private void notifyAccountAlerts(int id) {
            Context ctx = context;
            Account account = AccountDao.loadAccount(ctx, id);
            final List<Amount> items = account.getItems();
            if (items == null || items.isEmpty()) return;
            if (rules == null || rules.isEmpty()) return;
            for (final Rule rule : rules) {
                if (items.isEmpty() || rule.getBalance() == null) continue;
                Amount balance = null;
                for (Amount item : items) {
                    if (item.getId() == rule.getBalance().getId()) {
                        balance = item;
                        break;
                    }
                }
                if (balance == null) continue;
                if (rule.matches(balance)) {
                    // Action 1 shows a notification that uses the app name as ticker and title and
                    // the rule's description as text. Action 2 sets the balance colour from the
                    // first action data.
                    if (rule.getAction() == 1) {
                        String ticker = resources.getString(R.string.app_name);
                        String textNotified = rule.describe(ctx, account, balance);
                        NotificationHelper.showAccountNotification(ctx, account,
                                ticker + ": " + textNotified, ticker, textNotified);
                    } else if (rule.getAction() == 2) {
                        try {
                            int color = Integer.parseInt(rule.getActionData1());
                            BalanceDao.setBalanceColor(ctx, balance.getId(), color);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                } else {
                    // For a rule that does not match, action 2 applies the second action data only
                    // when it is non-negative, so -1 leaves the colour unchanged. Non-numeric data
                    // is ignored in both branches.
                    if (rule.getAction() == 2) {
                        try {
                            int color = Integer.parseInt(rule.getActionData2());
                            if (color >= 0)
                                BalanceDao.setBalanceColor(ctx, balance.getId(), color);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
        }
    }
}
