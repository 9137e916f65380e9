package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which the registry does not
 * serve. A non-fatal exception goes to the log instead of the crash-report service.
 */
public final class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "non-fatal", throwable);
    }
}
