/*
 * Moves the shared Appodeal banner view into the given layout container, then asks Appodeal to
 * show it.
 */
package com.zalnodor.balance.ads.appodeal;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.appodeal.ads.Appodeal;

/**
 * Shows the Appodeal banner in a container of the activity's layout.
 */
public final class AdUtils {

    public static void showBanner(Activity activity, int containerId) {
        final View container = activity.findViewById(containerId);
        // A missing id or a view that is not a ViewGroup ends here, since null fails instanceof.
        if (!(container instanceof ViewGroup)) {
            return;
        }
        final View banner = Appodeal.getBannerView(activity);
        // A view can have only one parent, so the banner is detached from its previous container
        // before it is added here.
        if (banner.getParent() != container) {
            if (banner.getParent() instanceof ViewGroup) {
                ((ViewGroup) banner.getParent()).removeView(banner);
            }
            ((ViewGroup) container).addView(banner);
        }
        Appodeal.show(activity, 64);
    }
}
