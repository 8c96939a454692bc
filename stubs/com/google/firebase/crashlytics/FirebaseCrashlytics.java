// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not served here.
// Plain: there is no crash report backend; calls are only logged.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
    }

    public void log(String message) {
        Log.v(TAG, "log " + message);
    }

    public void setUserId(String id) {
        Log.v(TAG, "setUserId " + id);
    }

    public void setCustomKey(String key, int value) {
        Log.v(TAG, "setCustomKey " + key + "=" + value);
    }

    public void setCustomKey(String key, String value) {
        Log.v(TAG, "setCustomKey " + key + "=" + value);
    }
}
