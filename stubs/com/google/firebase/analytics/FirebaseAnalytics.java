// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not served here.
// Plain: there is no analytics backend; calls are only logged.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserProperty(String name, String value) {
        Log.v(TAG, "setUserProperty " + name + "=" + value);
    }

    public void setUserId(String id) {
        Log.v(TAG, "setUserId " + id);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            Log.v(TAG, "logEvent " + name + " " + params);
        }
    }
}
