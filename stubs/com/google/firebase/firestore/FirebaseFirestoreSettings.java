/*
 * Unlike Firestore's, these settings hold only persistence, not host, SSL or cache size.
 */
package com.google.firebase.firestore;

/**
 * Stand-in for Firebase Firestore's FirebaseFirestoreSettings (com.google.firebase:firebase-firestore),
 * which the registry does not serve.
 */
public final class FirebaseFirestoreSettings {
    private final boolean persistenceEnabled;

    private FirebaseFirestoreSettings(Builder builder) {
        persistenceEnabled = builder.persistenceEnabled;
    }

    public boolean isPersistenceEnabled() {
        return persistenceEnabled;
    }

    public static final class Builder {
        private boolean persistenceEnabled = true;

        public Builder setPersistenceEnabled(boolean enabled) {
            persistenceEnabled = enabled;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(this);
        }
    }
}
