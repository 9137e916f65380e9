/*
 * Hosts a banner ad in a support-library fragment and loads it only for users who are neither
 * premium nor have ads disabled, as PremiumUtils reports. The ad view is looked up and a request
 * built only in that case, so otherwise adView stays null, and the three later overrides call it
 * only when it is non-null.
 */
package com.zalnodor.balance.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.zalnodor.balance.R;
import com.zalnodor.balance.util.PremiumUtils;

public class AdmobFragment extends Fragment {
    private AdView adView;

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot false, so the caller attaches the returned view.
        return inflater.inflate(R.layout.fragment_admob, container, false);
    }

    @Override
    public final void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        FragmentActivity activity = i();
        if (activity != null) {
            PremiumUtils.init(activity);
            if (!PremiumUtils.isPremium()) {
                PremiumUtils.init(activity);
                // ads are shown only when neither flag is set
                if (!PremiumUtils.isAdsDisabled()) {
                    adView = (AdView) p().findViewById(R.id.adView);
                    com.google.android.gms.ads.b_2 adRequest = new com.google.android.gms.ads.c_2().a();
                    adView.a(adRequest);
                }
            }
        }
    }

    @Override
    public final void q() {
        super.q();
        if (adView != null) {
            adView.c();
        }
    }

    @Override
    public final void r() {
        if (adView != null) {
            adView.b();
        }
        super.r();
    }

    @Override
    public final void s() {
        if (adView != null) {
            adView.a();
        }
        super.s();
    }
}
