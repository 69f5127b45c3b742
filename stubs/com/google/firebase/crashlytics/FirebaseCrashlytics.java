// Stand-in for Firebase Crashlytics, which no registry here serves: it keeps the user and the keys
// the app sets, and sends nothing.
package com.google.firebase.crashlytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public volatile boolean collectionEnabled;
    public volatile String userId;
    public final Map<String, String> customKeys = new ConcurrentHashMap<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.collectionEnabled = enabled;
    }

    public void setCustomKey(String key, String value) {
        if (key != null && value != null)
            customKeys.put(key, value);
    }

    public void setUserId(String id) {
        this.userId = id;
    }
}
