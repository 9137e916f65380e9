package com.zalnodor.balance.service;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The device's push token, as the push service stored it under "pushToken" in the default
 * preferences; null when there is none. No push service is part of this build.
 */
public class PushTokenProvider {

    public static String getPushToken(Context context) {
        // Null when nothing is stored under "pushToken", so callers must handle null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pushToken", null);
    }
}
