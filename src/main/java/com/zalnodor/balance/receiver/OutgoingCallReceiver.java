/*
 * Watches phone state broadcasts to spot the end of an outgoing call, then asks UpdateScheduler to
 * run any refresh that is due. Two static flags remember, across broadcasts, whether the current
 * call rang or went off-hook; the idle state checks them and clears both.
 */
package com.zalnodor.balance.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zalnodor.balance.service.UpdateScheduler;

public class OutgoingCallReceiver extends BroadcastReceiver {
	/**
	 * Static, so the values outlive a single onReceive call and link the separate state broadcasts
	 * of one call.
	 */
	private static boolean wasRinging = false;
	private static boolean wasOffHook = false;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (context == null || intent == null) return;
		if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			return;
		}
		Bundle extras = intent.getExtras();
		if (extras == null) return;
		String state = extras.getString(TelephonyManager.EXTRA_STATE);
		if (TextUtils.isEmpty(state)) return;
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			wasRinging = true;
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			wasOffHook = true;
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			// an outgoing call (off-hook without ringing) has just ended
			if (!wasRinging && wasOffHook) {
				UpdateScheduler.runRefreshDue(context);
			}
			wasRinging = false;
			wasOffHook = false;
		}
	}
}
