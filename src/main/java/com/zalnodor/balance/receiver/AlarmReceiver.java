/*
 * Starts an account sync through UpdateScheduler when the alarm that AccountUpdateTask sets on
 * older platforms fires.
 */
package com.zalnodor.balance.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnodor.balance.service.UpdateScheduler;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		UpdateScheduler.runAccountSync(context);
	}
}
