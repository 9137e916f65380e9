package com.zalnodor.balance.util;

import android.content.Context;

/**
 * Static holder for a Context that can be read from anywhere in the app.
 */
public final class AppContext {
    /**
     * Holds null until setAppContext is called.
     */
    private static Context appContext;

    public static void setAppContext(Context appContext) {
        AppContext.appContext = appContext;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
