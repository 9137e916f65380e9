/*
 * Handles widget-related broadcasts and passes them to UpdateScheduler. The account-update action
 * passes the whole intent to runWidgetIntent; the two service actions start an account sync
 * without it; any other action is ignored.
 */
package com.zalnodor.balance.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalnodor.balance.service.UpdateScheduler;

/**
 * Receives widget update actions and starts the matching update.
 */
public class WidgetUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if(context == null || intent == null)
            return;
        Log.d("WidgetUpdateReceiver", "onReceive() called with: " + "context = [" + context + "], intent = [" + intent + "]");
        final String action = intent.getAction();
        if ("com.zalnodor.balance.receiver.WidgetUpdateReceiver.ACTION_UPDATE_ACCOUNT".equals(action)) {
            UpdateScheduler.runWidgetIntent(context, intent);
        } else if ("com.zalnodor.balance.SERVICE.UPDATE_ACCOUNT".equals(action)) {
            UpdateScheduler.runAccountSync(context);
        } else if ("com.zalnodor.balance.SERVICE.UPDATE_ACCOUNTS".equals(action)) {
            UpdateScheduler.runAccountSync(context);
        }
    }
}
