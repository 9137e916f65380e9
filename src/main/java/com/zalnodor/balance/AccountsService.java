/*
 * Runs as a started Android service that refreshes stored accounts through downloadable providers,
 * using two background threads. Static helpers send intents to the IntentService worker, where
 * onHandleIntent mostly writes account statuses to the database or stores a pending external
 * command, then calls requestUpdate. requestUpdate posts an empty message to UpdateHandler on its
 * own HandlerThread, which picks one account, builds its provider and calls refresh with this
 * service as listener. The listener callbacks save results, refresh widgets, broadcast a UI event
 * and run alerts, and the handler's finally block schedules the next pass or an alarm. The
 * synchronized updating flag and the atomic pendingCommand are the state these threads share.
 */
package com.zalnodor.balance;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.util.Log;

import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.SqlHelper;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.BalanceDao;
import com.zalnodor.balance.core.content.account.NotificationDao;
import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.content.account.TextFileCache;
import com.zalnodor.balance.core.exception.ProviderException;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.model.Rule;
import com.zalnodor.balance.core.provider2.AccountProvider;
import com.zalnodor.balance.core.provider2.ProviderListener;
import com.zalnodor.balance.core.repository.RepositoryManager;
import com.zalnodor.balance.core.util.ActivationCodes;
import com.zalnodor.balance.core.util.AnalyticsTracker;
import com.zalnodor.balance.core.util.CursorUtils;
import com.zalnodor.balance.core.util.ErrorLog;
import com.zalnodor.balance.notification.NotificationHelper;
import com.zalnodor.balance.receiver.AlarmReceiver;
import com.zalnodor.balance.receiver.ConnectivityReceiver;
import com.zalnodor.balance.service.UpdateScheduler;
import com.zalnodor.balance.util.AppSettings;
import com.zalnodor.balance.view.BalanceFormatter;
import com.zalnodor.balance.widget.WidgetUpdater;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class AccountsService extends IntentService implements ProviderListener {

    private static final String TAG = "AccountsService";

    /**
     * Set once in onCreate on the main thread and read from the worker and update threads, so both
     * are volatile; onDestroy quits this looper.
     */
    private volatile Looper updateLooper;
    private volatile UpdateHandler updateHandler;
    /**
     * One reused intent broadcast to UI listeners after every queue request and account save.
     */
    private Intent updateEventIntent = new Intent("com.zalnodor.balance.service.UpdateEvent");
    private final Binder binder = new LocalBinder();
    /**
     * True only while UpdateHandler runs a provider refresh; guards against starting a second
     * refresh and against scheduling from inside one.
     */
    private volatile Boolean updating = false;
    /**
     * Single slot handing an external command from onHandleIntent to the update thread; a second
     * set before the handler runs replaces the first.
     */
    private final AtomicReference<PendingCommand> pendingCommand = new AtomicReference<PendingCommand>();
    /**
     * Rules reloaded by UpdateHandler just before each refresh and read by processAlerts; null
     * until the first refresh starts.
     */
    private List<Rule> alerts = null;

    public AccountsService() {
        // IntentService uses this string as the name of its worker thread.
        super("Balance BY Service");
    }

    /**
     * Sends no action or extras, so onHandleIntent falls through to the final requestUpdate.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, AccountsService.class));
    }

    public static void requestUiBroadcast(Context context) {
        Intent sendUiBroadcastIntent = new Intent(context, AccountsService.class);
        sendUiBroadcastIntent.setAction("com.zalnodor.balance.SERVICE.SEND_UI_BROADCAST");
        context.startService(sendUiBroadcastIntent);
    }

    /**
     * Carries its data in extras with no action, so onHandleIntent skips every action branch and
     * reaches the external command check.
     */
    public static void executeExternalCommand(Context context, int accountId, String command) {
        Intent commandIntent = new Intent(context, AccountsService.class);
        commandIntent.putExtra("ACCOUNT_SERVICE_COMMAND_EXTRA", "COMMAND_EXECUTE_EXTERNAL_COMMAND");
        commandIntent.putExtra("UPDATE_ACCOUNT_ID_EXTRA", accountId);
        commandIntent.putExtra("EXECUTE_EXTERNAL_COMMAND_EXTRA", command);
        context.startService(commandIntent);
    }

    public static void downloadProvider(Context context, String providerId) {
        Intent updateIntent = new Intent(context, AccountsService.class);
        updateIntent.setAction("com.zalnodor.balance.SERVICE.DOWNLOAD_PROVIDER");
        updateIntent.putExtra("PROVIDER_ID", providerId);
        context.startService(updateIntent);
    }

    public static void updateAccount(Context context, int accountId) {
        Intent updateIntent = new Intent(context, AccountsService.class);
        updateIntent.setAction("com.zalnodor.balance.SERVICE.UPDATE_ACCOUNT");
        updateIntent.putExtra("ACCOUNT_ID", accountId);
        context.startService(updateIntent);
    }

    /**
     * The group id goes to UpdateScheduler.markGroupForUpdate; onHandleIntent uses 1 when it is
     * absent.
     */
    public static void updateAccounts(Context context, int groupId) {
        Intent updateIntent = new Intent(context, AccountsService.class);
        updateIntent.setAction("com.zalnodor.balance.SERVICE.UPDATE_ACCOUNTS");
        updateIntent.putExtra("GROUP_ID", groupId);
        context.startService(updateIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.getInstance(getApplicationContext());

        // Both flags are static in AppSettings and are read later when an external command decides
        // whether it may run.
        AppSettings.setProBuild(getPackageName());
        AppSettings.getInstance(getApplicationContext());
        // Spaces and tabs are stripped and the code is uppercased before checking, so "ab 12" and
        // "AB12" give the same result; only a return of 1 sets the flag.
        AppSettings.setFirstFlag(ActivationCodes.checkActivationKey(getApplicationContext(),
                AppSettings.getInstance(getApplicationContext()).getActivationCode().replaceAll("\\ |\\t", "").toUpperCase()) == 1);

        // Provider refreshes run on this dedicated looper rather than the IntentService worker, so
        // queued intents keep being handled during a long refresh; updateHandler must exist before
        // any requestUpdate call.
        HandlerThread thread = new HandlerThread("AccountsService[updateHandlerLooper]");
        thread.start();
        updateLooper = thread.getLooper();
        updateHandler = new UpdateHandler(updateLooper);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // IntentService's onStart queues the intent for onHandleIntent on the worker thread, so
        // the widget calls and requestUpdate below run first, on the calling thread.
        super.onStart(intent, startId);
        WidgetUpdater.initWidgets(getApplicationContext());
        WidgetUpdater.updateAllWidgets(getApplicationContext());
        requestUpdate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Calling onStart keeps the IntentService queuing, while START_STICKY lets the system
        // restart the service with a null intent, which onHandleIntent handles.
        onStart(intent, startId);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns a Binder with no methods of its own.
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The update thread finishes the updates it has queued, then quits once its queue is idle.
        updateHandler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        updateLooper.quit();
                        return false;
                    }
                });
            }
        });
    }

    public final void sendUiBroadcast() {
        sendBroadcast(updateEventIntent);
    }

    /**
     * Reads and writes are synchronized because the flag is touched from the main thread, the
     * IntentService worker and the update thread.
     */
    private synchronized boolean isUpdating() {
        return updating;
    }

    private synchronized void setUpdating(boolean updating) {
        this.updating = updating;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, as after a sticky restart, takes the no-data path and ends in
        // requestUpdate.
        Uri data = null;
        if (intent != null) {
            data = intent.getData();
        }
        if (data == null) {
            if (intent != null) {
                String actionName = intent.getAction();
                if ("com.zalnodor.balance.SERVICE.DOWNLOAD_PROVIDER".equals(actionName)) {
                    AnalyticsTracker.trackEvent(this, TAG, "SERVICE_DOWNLOAD_PROVIDER");
                    String providerId = intent.getStringExtra("PROVIDER_ID");
                    try {
                        // The provider is created only to download it; the result is used just to
                        // decide whether to broadcast, and a failure is printed and swallowed.
                        AccountProvider provider = RepositoryManager.createProvider(this, providerId, true);
                        if (provider != null) {
                            sendBroadcast(new Intent("com.zalnodor.balance.service.PROVIDER_DOWNLOADED"));
                        }
                    } catch (ProviderException ex) {
                        ex.printStackTrace();
                    }
                    return;
                } else if ("com.zalnodor.balance.SERVICE.SEND_UI_BROADCAST".equals(actionName)) {
                    sendUiBroadcast();
                    return;
                } else if ("com.zalnodor.balance.SERVICE.UPDATE_ACCOUNT".equals(actionName)) {
                    AnalyticsTracker.trackEvent(this, TAG, "SERVICE_UPDATE_ACCOUNT");
                    int accountId;
                    // A missing ACCOUNT_ID shows a toast and returns without requesting an update.
                    if (intent.getExtras() == null || !intent.getExtras().containsKey("ACCOUNT_ID")) {
                        BalanceFormatter.showToast(this, "Extra ACCOUNT_ID is lost!");
                        return;
                    }
                    // A negative id, including the -1 default, changes nothing and queues no
                    // update.
                    accountId = intent.getExtras().getInt("ACCOUNT_ID", -1);
                    if (accountId >= 0) {
                        // Status 21 makes UpdateHandler refresh the account whatever its network
                        // or schedule checks say.
                        AccountDao.setStatus(getApplicationContext(), accountId, 21);
                        requestUpdate();
                    }
                    return;
                } else if ("com.zalnodor.balance.SERVICE.UPDATE_ACCOUNTS".equals(actionName)) {
                    AnalyticsTracker.trackEvent(this, TAG, "SERVICE_UPDATE_ACCOUNTS");
                    // Falls back to group 1 when there are no extras or no GROUP_ID.
                    int groupId = 1;
                    if (intent.getExtras() != null) {
                        groupId = intent.getExtras().getInt("GROUP_ID", 1);
                    }
                    UpdateScheduler.markGroupForUpdate(getApplicationContext(), groupId);
                    requestUpdate();
                    WidgetUpdater.updateAllWidgets(getApplicationContext());
                    return;
                } else if (intent.getIntExtra(ConnectivityReceiver.EXTRA_CONNECTIVITY, 0) > 0) {
                    // A positive connectivity extra comes from ConnectivityReceiver; only the two
                    // launch values checked below lead to a database write.
                    int connectivity = intent.getIntExtra(ConnectivityReceiver.EXTRA_CONNECTIVITY, 0);
                    AppSettings appSettings = AppSettings.getInstance(getApplicationContext());

                    // network available
                    if (connectivity == ConnectivityReceiver.EXTRA_LAUNCH_ACCOUNTSERVICE && appSettings.isNetworkUse3G() || connectivity == ConnectivityReceiver.EXTRA_LAUNCH_ACCOUNTSERVICE_WIFI && appSettings.isNetworkUseWiFi()) {
                        Context context = getApplicationContext();
                        ContentValues values = new ContentValues();
                        values.put("account_status", Integer.valueOf(2));
                        values.put("account_error_message", (String) null);
                        // Resets status to 2 and clears the error on accounts whose network status
                        // is in the clause built from 3 and the connectivity value, whose status
                        // is not 104 or 102, whose next update time has passed and whose first
                        // refresh interval is not -1; the current time is embedded in the SQL
                        // text.
                        context.getContentResolver().update(
                                BalanceContract.Accounts.ACCOUNTS_URI,
                                values, "account_update_network_status IN " + SqlHelper.buildInClause(3, connectivity)
                                        + " AND account_status NOT IN (104,102)  AND " + System.currentTimeMillis()
                                        + " > account_next_update_time AND account_refresh_interval_1 != -1", null);
                    }
                } else if (intent.getBooleanExtra("OutgoingCallReceiverExtra", false)) {
                    // Status 21 forces the call-linked accounts through on the next handler pass.
                    AccountDao.setStatusForCallAccounts(getApplicationContext(), 21);
                }
                // Both extras must be present, so only intents built by executeExternalCommand
                // reach this block.
                if (intent.getStringExtra("EXECUTE_EXTERNAL_COMMAND_EXTRA") != null
                        && "COMMAND_EXECUTE_EXTERNAL_COMMAND".equals(intent.getStringExtra("ACCOUNT_SERVICE_COMMAND_EXTRA"))) {
                    AnalyticsTracker.trackEvent(this, TAG, "SERVICE_EXTERNAL_COMMAND");
                    Account account = AccountDao.loadAccount(getApplicationContext(), intent.getIntExtra("UPDATE_ACCOUNT_ID_EXTRA", 0));
                    if (account != null) {
                        // Without either flag the command is dropped with a toast; requestUpdate
                        // is still called before returning.
                        if (AppSettings.isSupported() || AppSettings.isFirstFlag()) {
                            account.setStatus(21);
                            // The command rides in pendingCommand instead of the intent, so
                            // UpdateHandler runs it ahead of the normal queue; the zero byte
                            // argument is not stored.
                            this.pendingCommand.set(new PendingCommand(account,
                                    intent.getStringExtra("EXECUTE_EXTERNAL_COMMAND_EXTRA"), (byte) 0));
                            updateAccountNow(account.getId());
                        } else {
                            BalanceFormatter.showToast(getApplicationContext(), getString(R.string.available_in_pro_version));
                            requestUpdate();
                            return;
                        }
                    }
                }
            }
            // Every no-data path that did not return earlier ends here, so connectivity, call and
            // plain start intents all trigger a pass.
            requestUpdate();
            return;
        }
        if ("balanceby".equals(data.getScheme())) {
            AnalyticsTracker.trackEvent(this, TAG, "SERVICE_UPDATE_WIDGET");
            // parseInt throws NumberFormatException for a non-numeric last segment; a negative id
            // is ignored.
            int accountId = Integer.parseInt(data.getLastPathSegment());
            if (accountId >= 0) {
                updateAccountNow(accountId);
                // Matches requestUpdate but without the UI broadcast; when a refresh is running,
                // only this account's widgets are redrawn, and the finally block's scheduling
                // later picks the account up.
                if (!isUpdating()) {
                    Message msg = updateHandler.obtainMessage();
                    updateHandler.sendMessage(msg);
                } else {
                    WidgetUpdater.updateAccountWidgets(this, accountId);
                }
            }
        }
    }

    /**
     * Every call broadcasts to the UI; a message is posted only when no refresh is running, and
     * UpdateHandler still rechecks the flag.
     */
    public final void requestUpdate() {
        sendUiBroadcast();
        if (!isUpdating()) {
            Message msg = updateHandler.obtainMessage();
            updateHandler.sendMessage(msg);
        }
    }

    @Override
    public final void onAccountUpdated(Account account) {
        // New accounts get the current time stamped before saving.
        if (account.isNew()) {
            account.setUpdateTime(System.currentTimeMillis());
        }
        // The saved row's id is used for widgets and alerts, so they follow what saveAccountUpdate
        // returns.
        int accountId = AccountDao.saveAccountUpdate(getApplicationContext(), account, true);
        WidgetUpdater.updateAccountWidgets(this, accountId);
        sendUiBroadcast();
        processAlerts(accountId);
    }

    @Override
    public final void onProviderUpdated(AccountProvider provider) {
        Account account = provider.getAccount();
        if (account.isNew()) {
            account.setUpdateTime(System.currentTimeMillis());
        }
        int accountId = AccountDao.saveAccountUpdate(getApplicationContext(), account, true);
        WidgetUpdater.updateAccountWidgets(this, accountId);
        // When report storing is on, the provider's report is written to the per-account text
        // cache before alerts run.
        if (AppSettings.getInstance(getApplicationContext()).isStoreReports()) {
            TextFileCache.writeText(getApplicationContext(), accountId, ErrorLog.buildReport(provider, true));
        }
        processAlerts(accountId);
        sendUiBroadcast();
    }

    /**
     * Runs each loaded alert against the balance with the same id. Action 1 notifies on a match.
     * Action 2 sets the balance to the match colour, or on no match to the no-match colour if that
     * is 0 or more. Unparseable colours are skipped.
     */
    private void processAlerts(int accountId) {
        // Reloading from the database lets alerts see the values just saved rather than the
        // provider's in-memory account.
        Account account = AccountDao.loadAccount(getApplicationContext(), accountId);
        List<Amount> balances = account.getItems();
        // Returns early when the account has no balances or no rules were loaded for this pass.
        if (balances == null || balances.size() <= 0 || this.alerts == null || this.alerts.size() <= 0) {
            return;
        }
        for (Rule alert : this.alerts) {
            if (balances.size() <= 0 || alert.getBalance() == null) {
                continue;
            }
            Amount searchBalance = null;
            for (Amount balance : balances) {
                // Rules point at a balance by id; a rule whose balance is not on this account is
                // skipped.
                if (balance.getId() == alert.getBalance().getId()) {
                    searchBalance = balance;
                    break;
                }
            }
            // For example, an action 2 rule with data1 "255" and data2 "-1" sets colour 255 on a
            // match and leaves the colour unchanged on no match.
            if (searchBalance != null) {
                if (alert.matches(searchBalance)) {
                    if (alert.getAction() == 1) {
                        String title = getString(R.string.app_name);
                        String message = alert.describe(getApplicationContext(), account, searchBalance);
                        NotificationHelper.showAccountNotification(getApplicationContext(), account, title + ": " + message, title, message);
                    } else if (alert.getAction() == 2) {
                        try {
                            BalanceDao.setBalanceColor(getApplicationContext(), searchBalance.getId(), Integer.parseInt(alert.getActionData1()));
                        } catch (NumberFormatException e) {
                            // invalid colour, skip
                        }
                    }
                } else if (alert.getAction() == 2) {
                    try {
                        int color = Integer.parseInt(alert.getActionData2());
                        if (color >= 0) {
                            BalanceDao.setBalanceColor(getApplicationContext(), searchBalance.getId(), color);
                        }
                    } catch (NumberFormatException e2) {
                        // invalid colour, skip
                    }
                }
            }
        }
    }

    /**
     * Only writes status 21; callers still need a handler message before anything runs.
     */
    private void updateAccountNow(int accountId) {
        AccountDao.setStatus(getApplicationContext(), accountId, 21);
    }

    /**
     * Loops until it finds an account whose provider type has a repository entry or until none is
     * left.
     */
    private Account nextAccountToUpdate() {
        while (true) {
            Account account = AccountDao.loadNextToUpdate(getApplicationContext());
            if (account == null) {
                return null;
            }
            if (RepositoryDao.getRepository(getApplicationContext(), account.getProviderType()) != null) {
                return account;
            }
            // provider is unknown, take the account out of the queue
            AccountDao.setStatus(getApplicationContext(), account.getId(), 103);
        }
    }

    /**
     * Does nothing during a refresh so a pass never schedules on top of itself.
     */
    private void scheduleNextUpdate() {
        if (isUpdating()) {
            return;
        }
        // Calling nextAccountToUpdate here also sets status 103 on any account with an unknown
        // provider.
        if (nextAccountToUpdate() == null) {
            long nextUpdateDate = AccountDao.getNextUpdateTime(getApplicationContext());
            // A time of 0 or less means nothing is scheduled, and no alarm is set.
            if (nextUpdateDate > 0) {
                scheduleAlarm(nextUpdateDate);
                return;
            }
            return;
        }
        // Zero makes scheduleAlarm request another pass at once instead of setting an alarm.
        scheduleAlarm(0);
    }

    private void scheduleAlarm(long nextUpdateTime) {
        // Long.MAX_VALUE schedules nothing.
        if (nextUpdateTime < Long.MAX_VALUE) {
            // Times within 5 s skip the alarm: now+3000 calls requestUpdate at once, while
            // now+60000 sets an alarm for that moment.
            if (nextUpdateTime == 0 || nextUpdateTime - System.currentTimeMillis() < 5000) {
                requestUpdate();
                return;
            }
            AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(this, AlarmReceiver.class);
            // Request code 0 with an identical intent means each call targets the same
            // PendingIntent for AlarmReceiver, and RTC_WAKEUP wakes the device when it fires.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, nextUpdateTime, PendingIntent.getBroadcast(this, 0,
                                intent, PendingIntent.FLAG_ONE_SHOT));
            Log.d(TAG, "nextUpdateTime=" + nextUpdateTime + "; delta=" + (nextUpdateTime - System.currentTimeMillis()));
        }
    }

    public final class LocalBinder extends Binder {
    }

    /**
     * Pairs the account loaded in onHandleIntent with the command text UpdateHandler hands to its
     * provider.
     */
    private final class PendingCommand {
        private Account account;
        private String command;

        PendingCommand(Account account, String command, byte unused) {
            this(account, command);
        }

        private PendingCommand(Account account, String command) {
            this.account = account;
            this.command = command;
        }

        public final Account getAccount() {
            return this.account;
        }

        public final String getCommand() {
            return this.command;
        }
    }

    /**
     * Every message is handled the same way; only its arrival matters, not its contents.
     */
    private final class UpdateHandler extends Handler {
        public UpdateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            Account account = null;
            String externalCommand = null;
            // Nothing runs while the repository table is empty or another update is still in
            // progress. A message arriving mid-update is dropped, and the finally block's
            // scheduleNextUpdate picks up the queue afterwards.
            if (CursorUtils.queryIntValue(getApplicationContext(), BalanceContract.Repository.REPOSITORY_URI, "count(*)", null) != 0
                    && !isUpdating()) {
                // A pending external command takes priority over the queue. It is cleared in
                // finally whether the provider succeeds or throws, so a command is attempted at
                // most once; a command that arrives meanwhile is kept for the next pass.
                PendingCommand command = pendingCommand.get();
                if (command != null) {
                    account = command.getAccount();
                    externalCommand = command.getCommand();
                } else {
                    account = nextAccountToUpdate();
                    externalCommand = null;
                }
                if (account != null) {
                    // The active network counts only when it is available, connected and of a type
                    // the settings allow.
                    AppSettings settings = AppSettings.getInstance(getApplicationContext());
                    boolean mobileAllowed = settings.isNetworkUse3G();
                    boolean wifiAllowed = settings.isNetworkUseWiFi();
                    NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    // Grouping is connected && ((mobile allowed && mobile, WiMAX or Bluetooth) ||
                    // (Wi-Fi allowed && Wi-Fi or Ethernet)); for example Wi-Fi connected with only
                    // mobile allowed gives false.
                    boolean hasNetwork = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()
                            && (mobileAllowed && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                                    || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX || networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH)
                            || wifiAllowed && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET));

                    // Parses as (hasNetwork && due) || never updated, so an account whose real
                    // update time is 0 is tried even with no usable network.
                    boolean canUpdate = hasNetwork && System.currentTimeMillis() >= account.getNextUpdateTime() || account.getRealUpdateTime() == 0;
                    if (account.getStatus() == 21) {
                        canUpdate = true;
                    }
                    if (canUpdate) {
                        WidgetUpdater.updateAccountWidgets(AccountsService.this, account.getId());
                        // Alerts are loaded before the refresh so processAlerts can use them when
                        // the provider reports back.
                        alerts = NotificationDao.listByAccounts(getApplicationContext(),
                                AccountDao.getActiveAccountIds(getApplicationContext(), account.getId()));
                        if (account != null) {
                            try {
                                // The flag goes up before refresh, so requestUpdate and
                                // onHandleIntent post no new message until the finally block
                                // clears it.
                                setUpdating(true);
                                // request READ_PHONE_STATE from the UI on Android 6+
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // The permission request is broadcast only for accounts whose
                                    // after-call refresh interval is not -1.
                                    if (account.getRefreshIntervalAfterCall() != -1) {
                                        Intent intent = new Intent("REQUEST_NEW_PERMISSION_INTENT");
                                        intent.putExtra("PERMISSION_EXTRA", "android.permission.READ_PHONE_STATE");
                                        sendBroadcast(intent);
                                    }
                                }
                                // Checked again because the pending command path skips
                                // nextAccountToUpdate's repository check.
                                if (RepositoryDao.getRepository(AccountsService.this, account.getProviderType()) != null) {
                                    AccountProvider provider = RepositoryManager.createProvider(AccountsService.this, account.getProviderType(), true);
                                    if (provider != null) {
                                        provider.setAccount(account);
                                        // Null on the queue path, so a queued refresh carries no
                                        // command.
                                        provider.setPendingCallback(externalCommand);
                                        provider.setListener(AccountsService.this);
                                        provider.refresh();
                                    }
                                }

                            } catch (ProviderException e) {
                                // Provider errors store status 100 with the error code and a
                                // localized message, plus a next update time from
                                // calculateNextUpdateTime.
                                AccountDao.setStatusWithError(

                                        getApplicationContext(),
                                        account.getId(),
                                        100,
                                        e.getErrorCode() + ": " + AccountsService.this.getString(R.string.xml_error),
                                        AccountDao.calculateNextUpdateTime(account, 0L));
                            } catch (Exception e2) {
                                // Any other exception is stored the same way with its own message,
                                // so one failing account does not stop later passes.
                                AccountDao.setStatusWithError(
                                        getApplicationContext(),
                                        account.getId(),
                                        100,
                                        e2.getMessage(),
                                        AccountDao.calculateNextUpdateTime(account, 0L));
                            } finally {
                                pendingCommand.compareAndSet(command, null);
                                setUpdating(false);
                                // Runs after the flag is cleared, because scheduleNextUpdate
                                // returns at once while it is still set.
                                scheduleNextUpdate();
                            }
                        }
                    }
                }
            }
        }
    }
}
