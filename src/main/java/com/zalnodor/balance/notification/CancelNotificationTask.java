/*
 * Removes the single repository-update notification by cancelling id 1500, the id
 * UpdateNotificationTask posts under; per-account notifications are left in place.
 */
package com.zalnodor.balance.notification;

import android.app.NotificationManager;
import android.content.Context;

final class CancelNotificationTask extends NotificationTask {

    private final Context context;

    CancelNotificationTask(Context context) {
        this.context = context;
    }

    @Override
    public void perform() {
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no manager there is nothing to cancel.
        if (notificationManager != null) {
            notificationManager.cancel(1500);
        }
    }
}
