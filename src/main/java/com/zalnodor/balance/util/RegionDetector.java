/*
 * Tries three sources in turn, each only when the one before gave null or an empty string. When
 * all three fail it returns "unknown".
 */
package com.zalnodor.balance.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The user's country as a lower-case ISO code: the SIM's, else the network's, else the locale's.
 */
public final class RegionDetector {

    public static String detectRegion(Context context) {
        String region = null;
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // When there is no telephony manager, only the locale is consulted.
        if (tm != null) {
            region = tm.getSimCountryIso();
            if (TextUtils.isEmpty(region)) {
                region = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the lower-casing independent of the user's locale, so "BY" always
        // becomes "by".
        return TextUtils.isEmpty(region) ? "unknown" : region.toLowerCase(Locale.US);
    }
}
