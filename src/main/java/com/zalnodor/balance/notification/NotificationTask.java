/*
 * Base for notification tasks: run() calls the subclass's perform() and discards any Exception, so
 * a failed notification never reaches the executor thread.
 */
package com.zalnodor.balance.notification;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

abstract class NotificationTask implements Runnable {

    @Override
    public void run() {
        try {
            perform();
        } catch (Exception ignored) {
        }
    }

    abstract void perform();

    static NotificationCompat.Builder createBuilder(Context context) {
        return new NotificationCompat.Builder(context, "BalanceBy.Notification.ChannelId");
    }

}
