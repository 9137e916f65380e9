/*
 * Wraps the support library's runtime-permission check and request so that null arguments do
 * nothing instead of crashing; hasPermission answers false for a null context and when the check
 * throws.
 */
package com.zalnodor.balance.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public final class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        if (context == null) return false;
        try {
            return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Nothing is requested for a null activity.
     */
    public static void requestPermissions(Activity activity, int requestCode, String ... permissions) {
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, permissions, 0);
        }
    }
}
