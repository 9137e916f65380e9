/*
 * Posts one notification per account when run on the background executor. The constructor captures
 * the texts, and perform() loads the provider's icon, builds a tap intent to AccountsActivity and
 * hands the builder from createBuilder() to NotificationManager. Any exception thrown here is
 * swallowed by NotificationTask.run(), so a failure posts nothing.
 */
package com.zalnodor.balance.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.zalnodor.balance.AccountsActivity;
import com.zalnodor.balance.R;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.repository.IconLoader;
import com.zalnodor.balance.util.AppSettings;

final class AccountNotificationTask extends NotificationTask {

    private final Context context;
    private final Account account;
    private final CharSequence ticker;
    private final CharSequence title;
    private final CharSequence text;

    AccountNotificationTask(Context context, Account account, CharSequence ticker, CharSequence title,
                            CharSequence text) {
        this.context = context;
        this.account = account;
        this.ticker = ticker;
        this.title = title;
        this.text = text;
    }

    @Override
    public void perform() {
        final Context appContext = context.getApplicationContext();
        final Bitmap largeIcon = IconLoader.loadIcon(appContext, account.getProviderType());

        // Request code 0 with FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent for
        // AccountsActivity and replaces its extras instead of creating a new one.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                appContext,
                0,
                new Intent(appContext, AccountsActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Without a NotificationManager nothing is posted and the method returns quietly.
        if (notificationManager != null) {
            // Auto-cancel removes the notification when tapped. The default sound plays only when
            // the sound setting is on; otherwise setDefaults(0) adds no sound, vibration or
            // lights.
            final NotificationCompat.Builder builder = createBuilder(appContext)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(ticker)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.notify_by)
                    .setDefaults(AppSettings.getInstance(appContext).isNotificationSound() ?
                            Notification.DEFAULT_SOUND :
                            0
                    );
            // The id is offset by 1501 so each account replaces only its own notification. For
            // example, account 7 posts under id 1508, which for non-negative account ids stays
            // apart from the fixed id 1500 used by UpdateNotificationTask and
            // CancelNotificationTask.
            notificationManager.notify(account.getId() + 1501, builder.build());
        }
    }

}
