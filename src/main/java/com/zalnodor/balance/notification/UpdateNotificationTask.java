/*
 * Posts or replaces the single app notification under id 1500 that announces provider repository
 * changes. perform() first checks the two repository notification settings and then builds a tap
 * intent to AccountsActivity. On Jelly Bean and later it adds an expanded HTML body listing the
 * added and updated providers read from AccountPrefs. CancelNotificationTask removes the same id.
 */
package com.zalnodor.balance.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.zalnodor.balance.AccountsActivity;
import com.zalnodor.balance.R;
import com.zalnodor.balance.util.AccountPrefs;
import com.zalnodor.balance.util.AppSettings;
import com.zalnodor.balance.util.HelpUtils;

final class UpdateNotificationTask extends NotificationTask {

    private final Context context;
    /**
     * True when the notification reports a repository update; it changes only the tap intent, and
     * only on versions before Jelly Bean.
     */
    private final boolean fromRepoUpdate;
    private final CharSequence title;
    private final CharSequence text;
    private final CharSequence ticker;

    UpdateNotificationTask(Context context, boolean fromRepoUpdate, CharSequence title,
                           CharSequence text, CharSequence ticker) {
        this.context = context;
        this.fromRepoUpdate = fromRepoUpdate;
        this.title = title;
        this.text = text;
        this.ticker = ticker;
    }

    @Override
    public void perform() {
        final Context appContext = context.getApplicationContext();
        final AppSettings settings = AppSettings.getInstance(appContext);

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Nothing is posted unless a NotificationManager exists and at least one of the
        // new-provider or updated-provider settings is on.
        if (notificationManager == null || !(settings.isRepositoryNewNotifications() || settings
                .isRepositoryUpdateNotifications())
        ) {
            return;
        }
        final Intent intent = new Intent(appContext, AccountsActivity.class);
        // Only before Jelly Bean, and only for repository updates, the intent carries a data URI.
        // Since data takes part in intent matching, this also yields a PendingIntent distinct from
        // one built on a bare intent to the same activity.
        if (fromRepoUpdate && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            intent.setData(Uri.parse("balanceby://notification/repoUpdated"));
        }
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                appContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        // setDefaults(0) means no sound, vibration or lights, whatever the sound setting that
        // AccountNotificationTask honours.
        final NotificationCompat.Builder builder = createBuilder(appContext)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.notify_by)
                .setChannelId("BalanceBy.Notification.ChannelId")
                .setDefaults(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            StringBuilder sb = new StringBuilder();
            // Each list is read only when its setting is on, so a disabled category adds nothing
            // even if AccountPrefs holds entries for it.
            final String[] added = settings.isRepositoryNewNotifications() ? AccountPrefs
                    .getAddedProviders(appContext) : null;
            final String[] updated = settings.isRepositoryUpdateNotifications() ? AccountPrefs
                    .getUpdatedProviders(appContext) : null;
            if ((added != null && added.length > 0) || (updated != null && updated.length > 0)) {
                if (added != null && added.length > 0) {
                    sb.append(HelpUtils.buildProviderList(appContext, added, R.string.repository_updated_providers_added));
                }
                if (updated != null && updated.length > 0) {
                    // Worked case: added [a] and updated [b] give '<u>added title</u><br>name
                    // a<br><br><u>updated title</u><br>name b'. With both lists empty, no style is
                    // set and only the content text shows.
                    if (sb.length() > 0) sb.append("<br><br>");
                    sb.append(HelpUtils.buildProviderList(appContext, updated, R.string.repository_updated_providers_updated));
                }
                bigStyle.bigText(Html.fromHtml(sb.toString()));
                builder.setStyle(bigStyle);
            }
        }

        notificationManager.notify(1500, builder.build());
    }

}
