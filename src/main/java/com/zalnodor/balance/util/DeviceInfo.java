/*
 * Builds two one-line strings for reports. One describes the device from Build fields. The other
 * gives the app's package name, version name and version code.
 */
package com.zalnodor.balance.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Device and application lines for problem reports.
 */
public final class DeviceInfo {

    public static String getDeviceInfo() {
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String getAppInfo() {
        Context context = AppContext.getAppContext();
        // Before AppContext holds a context, a fixed line comes back instead of throwing.
        if (context == null) {
            return "App: unknown";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return "App: " + context.getPackageName() + " " + info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "App: " + context.getPackageName();
        }
    }
}
