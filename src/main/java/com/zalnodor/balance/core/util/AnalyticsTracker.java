/*
 * Sends screen-view and event hits to the Tracker that BalanceApplication holds, reaching it
 * through whatever kind of Context is passed.
 */
package com.zalnodor.balance.core.util;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalnodor.balance.BalanceApplication;

public final class AnalyticsTracker {
    public static void trackScreen(final Context context, String screenName) {
        final Tracker tracker = getTracker(context);
        if (tracker != null) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    public static void trackEvent(final Context context, String category, String action) {
        final Tracker tracker = getTracker(context);
        if (tracker != null) {
            final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            builder.setAction(action);
            builder.setCategory(category);
            tracker.send(builder.build());
        }
    }

    /**
     * Activity and Service contexts reach the application through getApplication, and the cast
     * throws unless it is a BalanceApplication. Any other context gives null, and the hit is
     * dropped without notice.
     */
    private static Tracker getTracker(final Context context) {
        if (context instanceof Activity) {
            BalanceApplication app = (BalanceApplication) ((Activity) context).getApplication();
            return app.getTracker();
        } else if (context instanceof Service) {
            BalanceApplication app = (BalanceApplication) ((Service) context).getApplication();
            return app.getTracker();
        } else if (context instanceof BalanceApplication) {
            return ((BalanceApplication) context).getTracker();
        }
        return null;
    }
}
