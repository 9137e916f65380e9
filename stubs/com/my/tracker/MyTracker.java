package com.my.tracker;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for MyTracker (com.my.tracker:mytracker-sdk), which the registry does not serve.
 * It keeps the tracker's key and logs its start; it sends nothing.
 */
public final class MyTracker {
    private static String trackerId;

    public static void createTracker(String id, Context context) {
        trackerId = id;
    }

    public static void initTracker() {
        Log.d("MyTracker", "tracker " + trackerId + " started");
    }
}
