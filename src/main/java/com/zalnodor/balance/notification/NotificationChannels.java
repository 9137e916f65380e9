/*
 * Registers the app's notification channels on Android 8.0 and later, where a notification posted
 * to an unregistered channel is not shown; on older versions it does nothing. createChannels()
 * walks the two channel ids, builds each missing one with createChannel() and passes it to
 * registerChannel(). The event channel id is the same string NotificationTask.createBuilder()
 * posts to, so this needs to run before any notification task.
 */
package com.zalnodor.balance.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.zalnodor.balance.R;

public final class NotificationChannels {

    private static final String EVENT_CHANNEL_ID = "BalanceBy.Notification.ChannelId";
    private static final String FOREGROUND_CHANNEL_ID = "BalanceBy.Notification.ChannelId.Foreground";

    /**
     * Both ids get identical channel settings; only the id differs.
     */
    private static final String[] CHANNEL_IDS = new String[]{EVENT_CHANNEL_ID, FOREGROUND_CHANNEL_ID};

    public final void createChannels(@NonNull final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            for (final String channelId : CHANNEL_IDS) {
                try {
                    if (notificationManager.getNotificationChannel(channelId) == null) {
                        registerChannel(createChannel(context, channelId), notificationManager);
                    }
                } catch (Exception e) {
                    registerChannel(createChannel(context, channelId), notificationManager);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    @NonNull
    private static NotificationChannel createChannel(@NonNull final Context context, @NonNull final String channelId) {
        // Low importance with lights and vibration turned off, so posts arrive without sound.
        // Every channel is named after the app.
        final NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);
        return channel;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void registerChannel(@NonNull final NotificationChannel channel,
                                        @NonNull final NotificationManager notificationManager) {
        // Failures are swallowed, so one channel failing does not stop the loop from registering
        // the other.
        try {
            notificationManager.createNotificationChannel(channel);
        } catch (Exception e) {
            /* nop */
        }
    }

}
