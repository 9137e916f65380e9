/*
 * Starts AccountsService whenever any broadcast reaches this receiver; the incoming intent's
 * action and extras are ignored.
 */
package com.zalnodor.balance.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnodor.balance.AccountsService;

public class AccountsServiceAlarmReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, AccountsService.class));
    }
}
