/*
 * Opens AppUpdaterActivity for any broadcast it receives, ignoring the intent's contents and
 * logging instead of crashing if the activity can't be found.
 */
package com.zalnodor.balance.receiver;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalnodor.balance.AppUpdaterActivity;

public class AppUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent startIntent = new Intent(context, AppUpdaterActivity.class);
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        } catch (ActivityNotFoundException e) {
            Log.e("AppUpdateReceiver", e.getMessage());
        }
    }
}
