/*
 * Turns intents into status-bar notifications on IntentService's worker thread, one intent at a
 * time. Callers go through the static starters, or build intents for the public clear actions, and
 * onHandleIntent picks a branch by action to post or cancel a notification. Each posted
 * notification opens AccountsActivity when tapped and is cancelled on tap. The notification
 * manager and settings are set in onCreate, which always runs before any intent is handled. Fixed
 * or per-account ids decide which earlier notification a new one replaces.
 */
package com.zalnodor.balance.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.zalnodor.balance.AccountsActivity;
import com.zalnodor.balance.R;
import com.zalnodor.balance.util.AccountPrefs;
import com.zalnodor.balance.util.AppSettings;
import com.zalnodor.balance.util.HelpUtils;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.repository.IconLoader;

/**
 * NotificationService to handle following types of notifications:
 * 1. Repository update
 * 2. Account update
 * 3. Plain notification
 * 4. Clear all notifications
 * 5. Clear repository update notification
 */
public class NotificationService extends IntentService {
    /**
     * These two actions are public so other code can build their intents directly, for example as
     * a PendingIntent.
     */
    public static final String ACTION_CLEAR_ALL = "com.example.balance.NOTIFICATION.CLEAR_ALL";
    public static final String ACTION_CLEAR_REPOSITORY_UPDATE = "com.example.balance.NOTIFICATION.CLEAR_REPO_UPDATE";
    private static final String ACTION_ACCOUNT_UPDATE = "com.example.balance.NOTIFICATION.ACCOUNT_UPDATE";
    private static final String ACTION_REPOSITORY_UPDATE = "com.example.balance.NOTIFICATION.REPOSITORY_UPDATE";
    private static final String ACTION_NOTIFY = "com.example.balance.NOTIFICATION.NOTIFY";

    private static final String PARAM_TEXT = "EXTRA_TEXT";
    private static final String PARAM_TITLE = "EXTRA_TITLE";
    private static final String PARAM_MESSAGE = "EXTRA_MESSAGE";
    private static final String PARAM_SHOW_HISTORY = "SHOW_HISTORY";
    private static final String PARAM_PROVIDER_TYPE = "EXTRA_PROVIDER_TYPE";
    private static final String PARAM_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";
    /**
     * The repository-update notification has a fixed id so a new update replaces the old one and
     * the clear action can cancel it.
     */
    private static final int REPOSITORY_UPDATE_NOTIFICATION_ID = 1500;
    private static final int NOTIFY_ID = 1501;

    /**
     * Both are assigned in onCreate and read only on the worker thread.
     */
    private NotificationManager notificationManager;
    private AppSettings settings;

    public NotificationService() {
        super(NotificationService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        settings = AppSettings.getInstance(getApplicationContext());
    }

    /**
     * Handles the five supported notification actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // An action that matches no branch, or a missing action, falls through every check and
        // does nothing.
        String action = intent.getAction();
        if (ACTION_ACCOUNT_UPDATE.equals(action)) {
            // A missing id reads as 0.
            int accountId = intent.getIntExtra(PARAM_ACCOUNT_ID, 0);
            String providerType = intent.getStringExtra(PARAM_PROVIDER_TYPE);
            String text = intent.getStringExtra(PARAM_TEXT);
            String title = intent.getStringExtra(PARAM_TITLE);
            String message = intent.getStringExtra(PARAM_MESSAGE);
            // The icon is loaded synchronously, which is acceptable here because IntentService
            // runs this off the main thread.
            Bitmap providerIcon = IconLoader.loadIcon(getApplicationContext(), providerType);
            Intent startActivityIntent = new Intent(getApplicationContext(), AccountsActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses the matching pending intent and
            // refreshes it rather than creating a second one.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                    0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The sound setting is read when the intent is handled, so changing it affects the
            // next notification.
            NotificationCompat.Builder builder = NotificationTask.createBuilder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(message)
                    .setTicker(text)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setLargeIcon(providerIcon)
                    .setSmallIcon(R.drawable.notify_by)
                    .setDefaults(AppSettings.getInstance(getApplicationContext()).isNotificationSound() ? Notification.DEFAULT_SOUND : 0);
            // The id is offset by the account id, so account 7 posts as 1508 and each account
            // keeps one notification that its next update replaces.
            notificationManager.notify(accountId + 1501, builder.build());
        } else if (ACTION_NOTIFY.equals(action)) {
            String text = intent.getStringExtra(PARAM_TEXT);
            String title = intent.getStringExtra(PARAM_TITLE);
            String message = intent.getStringExtra(PARAM_MESSAGE);
            Intent startActivityIntent = new Intent(getApplicationContext(), AccountsActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                    0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = NotificationTask.createBuilder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(message)
                    .setTicker(text)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notify_by)
                    .setDefaults(AppSettings.getInstance(getApplicationContext()).isNotificationSound() ? Notification.DEFAULT_SOUND : 0);
            // One fixed id means each plain notification replaces the previous one.
            notificationManager.notify(NOTIFY_ID, builder.build());
        } else if(ACTION_REPOSITORY_UPDATE.equals(action)) {
            //do not show notification if no providers added or updated
            if(!settings.isRepositoryNewNotifications() && !settings.isRepositoryUpdateNotifications()) {
                // Returning here posts nothing, and any existing repository notification stays as
                // it is.
                return;
            }

            boolean showHistory = intent.getBooleanExtra(PARAM_SHOW_HISTORY, false);
            String text = intent.getStringExtra(PARAM_TEXT);
            String title = intent.getStringExtra(PARAM_TITLE);
            String message = intent.getStringExtra(PARAM_MESSAGE);
            Intent startActivityIntent = new Intent(getApplicationContext(), AccountsActivity.class);
            // Devices below API 16 get no expanded provider list, so when history is requested the
            // launch intent carries this URI instead.
            if (showHistory && Build.VERSION.SDK_INT < 16) {
                startActivityIntent.setData(Uri.parse("balanceby://notification/repoUpdated"));
            }
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                    0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = NotificationTask.createBuilder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(message)
                    .setTicker(text)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notify_by)
                    .setDefaults(0);

            // Expanded BigTextStyle text needs API 16, so older devices show only the title and
            // message.
            if (Build.VERSION.SDK_INT >= 16) {
                StringBuilder listBuilder = new StringBuilder();
                // Each list is fetched only when its setting is on, and is otherwise left null so
                // the checks below skip it.
                String[] addedProviders = settings.isRepositoryNewNotifications() ? AccountPrefs.getAddedProviders(getApplicationContext()) : null;
                String[] updatedProviders = settings.isRepositoryUpdateNotifications() ? AccountPrefs.getUpdatedProviders(getApplicationContext()) : null;

                // If both lists are null or empty, no style is set and the notification still
                // posts with just its plain message.
                if ((addedProviders != null && addedProviders.length > 0) || (updatedProviders != null && updatedProviders.length > 0)) {
                    if (addedProviders != null && addedProviders.length > 0) {
                        listBuilder.append(HelpUtils.buildProviderList(getApplicationContext(),
                                addedProviders, R.string.repository_updated_providers_added));
                    }
                    if (updatedProviders != null && updatedProviders.length > 0) {
                        // The separator is added only when the added-providers section already
                        // wrote something, so a single section has no leading gap.
                        if (listBuilder.length() > 0) {
                            listBuilder.append("<br><br>");
                        }
                        listBuilder.append(HelpUtils.buildProviderList(getApplicationContext(),
                                updatedProviders, R.string.repository_updated_providers_updated));
                    }
                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                    // The text is parsed as HTML so the "<br><br>" separators show as blank lines
                    // between the two sections.
                    bigStyle.bigText(Html.fromHtml(listBuilder.toString()));
                    builder.setStyle(bigStyle);
                }
            }

            notificationManager.notify(REPOSITORY_UPDATE_NOTIFICATION_ID, builder.build());

        } else if(ACTION_CLEAR_REPOSITORY_UPDATE.equals(action)) {
            // Only the repository notification is removed, and account and plain notifications
            // stay.
            notificationManager.cancel(REPOSITORY_UPDATE_NOTIFICATION_ID);
        } else if(ACTION_CLEAR_ALL.equals(action)) {
            // Removes every notification this app has posted, including per-account ones.
            notificationManager.cancelAll();
        }
    }

    /**
     * Starts this service to show the repository update notification. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void notifyRepositoryUpdate(Context context, String text, String title, String message, boolean showHistory) {
        // The explicit intent targets this service, and startService queues it behind any intent
        // already being handled.
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(ACTION_REPOSITORY_UPDATE);
        intent.putExtra(PARAM_TEXT, text);
        intent.putExtra(PARAM_TITLE, title);
        intent.putExtra(PARAM_MESSAGE, message);
        intent.putExtra(PARAM_SHOW_HISTORY, showHistory);
        context.startService(intent);
    }

    public static void notifyAccountUpdate(Context context, Account account, String text, String title, String message) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(ACTION_ACCOUNT_UPDATE);
        // The account's id picks the notification slot, and its provider type picks the large icon
        // loaded in the handler.
        intent.putExtra(PARAM_ACCOUNT_ID, account.getId());
        intent.putExtra(PARAM_PROVIDER_TYPE, account.getProviderType());
        intent.putExtra(PARAM_TEXT, text);
        intent.putExtra(PARAM_TITLE, title);
        intent.putExtra(PARAM_MESSAGE, message);
        context.startService(intent);
    }

    /**
     * The cancel happens later on the worker thread, after any earlier queued intents.
     */
    public static void clearRepositoryUpdate(Context context) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(ACTION_CLEAR_REPOSITORY_UPDATE);
        context.startService(intent);
    }
}
