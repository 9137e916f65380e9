package com.google.firebase.firestore;

import android.util.Log;

/**
 * Stand-in for Firebase Firestore's FirebaseFirestore (com.google.firebase:firebase-firestore),
 * which the registry does not serve. The app only configures it; this logs the settings it is given.
 */
public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /**
     * This never throws, unlike Firestore, which refuses new settings once the instance is in use.
     */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        Log.d("FirebaseFirestore", "settings: persistence " + settings.isPersistenceEnabled());
    }
}
