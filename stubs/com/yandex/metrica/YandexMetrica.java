package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Yandex AppMetrica's YandexMetrica (com.yandex.android:mobmetricalib). The registry
 * serves that SDK, but it refuses the app's placeholder API key at start, so the app could not start.
 * This one logs the events it is given and sends nothing.
 */
public final class YandexMetrica {
    private static final String TAG = "YandexMetrica";

    private static volatile boolean activated;

    public static void activate(Context context, String apiKey) {
        activated = true;
        Log.d(TAG, "activate");
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.d(TAG, "activity auto tracking on");
    }

    public static void reportEvent(String eventName) {
        reportEvent(eventName, null);
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        Log.d(TAG, (activated ? "event " : "event before activate ") + eventName
                + (attributes != null ? " " + attributes : ""));
    }
}
