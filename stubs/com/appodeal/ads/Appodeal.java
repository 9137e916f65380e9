package com.appodeal.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the Appodeal ad SDK (com.appodeal.ads:sdk), which the registry does not serve. Ad
 * services are not rebuilt: the banner view is an empty frame, one per activity, and show loads
 * no ad.
 */
public final class Appodeal {
    private static final Map<Activity, View> bannerViews = new WeakHashMap<>();

    public static synchronized View getBannerView(Activity activity) {
        View view = bannerViews.get(activity);
        if (view == null) {
            view = new FrameLayout(activity);
            bannerViews.put(activity, view);
        }
        return view;
    }

    /**
     * @return whether an ad was shown: never, here
     */
    public static boolean show(Activity activity, int adTypes) {
        Log.d("Appodeal", "show " + adTypes);
        return false;
    }
}
