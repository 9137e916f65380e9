/*
 * Shows a long toast with a fixed message for each broadcast received, then checks the intent's
 * extras for a "state" key.
 */
package com.zalnodor.balance.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class SmsReceiver extends BroadcastReceiver
{	
	@Override
    public void onReceive(Context context, Intent intent) 
    {
		Toast.makeText(context, "SMS !!!", Toast.LENGTH_LONG).show();
		Bundle bundle = intent.getExtras();
		// getExtras returns null when the intent has no extras, so the key lookup runs only when a
		// bundle exists.
		if (bundle != null) 
		{
			bundle.containsKey("state");
		}
    }
}
