/*
 * Starts AccountsService when a connectivity broadcast shows an active, connected network. It tags
 * the start intent with an extra saying whether the network is Wi-Fi or another listed type, so
 * the service can tell the cases apart.
 */
package com.zalnodor.balance.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnodor.balance.AccountsService;

/**
 * BroadcastReceiver to start AccountsService when the internet connectivity has changed
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    public static final String EXTRA_CONNECTIVITY = "ConnectivityReceiverExtra";
    public static final int EXTRA_LAUNCH_ACCOUNTSERVICE = 1;
    public static final int EXTRA_LAUNCH_ACCOUNTSERVICE_WIFI = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast sets this extra to true when all connectivity is lost, and then nothing is
        // started.
        Boolean no_connection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (!no_connection) {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
            // The active network can be null or still connecting even without that extra, so both
            // are checked.
            if ((activeInfo != null) && (activeInfo.isConnected())) {
                Intent startServiceIntent = new Intent(context, AccountsService.class);
                // Wi-Fi gets value 2. Mobile, WiMAX and Bluetooth get value 1.
                if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    startServiceIntent.putExtra(ConnectivityReceiver.EXTRA_CONNECTIVITY,
                            ConnectivityReceiver.EXTRA_LAUNCH_ACCOUNTSERVICE_WIFI);
                } else if ((activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) ||
                        (activeInfo.getType() == ConnectivityManager.TYPE_WIMAX) ||
                        (activeInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH)) {
                    startServiceIntent.putExtra(ConnectivityReceiver.EXTRA_CONNECTIVITY,
                            ConnectivityReceiver.EXTRA_LAUNCH_ACCOUNTSERVICE);
                }
                // The service starts even for other network types, such as Ethernet, in which case
                // the intent carries no extra.
                context.startService(startServiceIntent);
            }
        }
    }
}
