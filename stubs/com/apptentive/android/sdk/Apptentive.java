package com.apptentive.android.sdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.apptentive.android.sdk.module.survey.OnSurveyFinishedListener;

/**
 * Stand-in for Apptentive (com.apptentive:apptentive-android); the registry serves it, but not the
 * AndroidX libraries it needs. There is no feedback service here: engage logs the event and shows
 * no interaction, so no survey finishes.
 */
public final class Apptentive {
    private static final String TAG = "Apptentive";

    private static boolean registered;

    public static void register(Application application, String apptentiveKey, String apptentiveSignature) {
        registered = true;
        Log.d(TAG, "registered");
    }

    /** No survey is shown here, so the listener is never called. */
    public static void setOnSurveyFinishedListener(OnSurveyFinishedListener listener) {
    }

    /**
     * @return whether an interaction was shown: never, here
     */
    public static boolean engage(Context context, String event) {
        Log.d(TAG, "engage " + event + (registered ? "" : " before register"));
        return false;
    }
}
