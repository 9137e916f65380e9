package io.presage;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Presage ad SDK (io.presage), which the registry does not serve. Ad services
 * are not rebuilt: start shows no ads.
 */
public final class Presage {
    private static final Presage INSTANCE = new Presage();

    private Context context;

    public static Presage getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start() {
        Log.d("Presage", "start" + (context == null ? " without a context" : ""));
    }
}
