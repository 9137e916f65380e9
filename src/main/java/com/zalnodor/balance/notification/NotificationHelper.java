/*
 * Static entry points that wrap each notification request in a task and queue it on
 * BackgroundExecutor.executor. Callers return at once, and the work and any failure happen off the
 * calling thread.
 */
package com.zalnodor.balance.notification;

import android.content.Context;

import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.service.BackgroundExecutor;

public final class NotificationHelper {

    public static void showNotification(Context context, CharSequence ticker, CharSequence title,
                                        CharSequence text) {
        // This goes through UpdateNotificationTask like the repository path. So this plain
        // notification is also suppressed when both repository notification settings are off, and
        // it replaces whatever sits under id 1500.
        BackgroundExecutor.executor.execute(
                new UpdateNotificationTask(context, false, title, text, ticker)
        );
    }

    public static void showUpdateNotification(Context context, CharSequence ticker, CharSequence title,
                                              CharSequence text) {
        BackgroundExecutor.executor.execute(
                new UpdateNotificationTask(context, true, title, text, ticker)
        );
    }

    public static void showAccountNotification(Context context, Account account,
                                               CharSequence ticker, CharSequence title, CharSequence text) {
        BackgroundExecutor.executor.execute(
                new AccountNotificationTask(context, account, ticker, title, text)
        );
    }

    public static void cancelNotification(Context context) {
        BackgroundExecutor.executor.execute(
                new CancelNotificationTask(context)
        );
    }

}
