package com.zalnodor.balance;

import android.os.Build;

/**
 * Checks of the platform version the app runs on.
 */
public final class VersionUtils {

    /**
     * Holds only static checks and is never instantiated.
     */
    private VersionUtils() {
    }

    /**
     * API 21 and later.
     */
    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * API 23 and later.
     */
    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Dangerous permissions are asked for at run time from Android 6. */
    public static boolean hasRuntimePermissions() {
        return hasMarshmallow();
    }

    /**
     * Runs the same check as hasRuntimePermissions.
     */
    public static boolean isRuntimePermissionSupported() {
        return hasMarshmallow();
    }

    /** From Android 7 a file:// URI given to another app throws, so a content URI is needed. */
    public static boolean isFileProviderRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** The web payment page needs the WebView (and TLS) of Android 5 or later. */
    public static boolean isWebPaySupported() {
        return hasLollipop();
    }
}
