// Stand-in for com.mapbox.mapboxsdk.Mapbox of the Mapbox Maps SDK for Android 9.2 (not runnable here: its
// renderer is native). Keeps the one instance and its access token.
package com.mapbox.mapboxsdk;

import android.content.Context;

import com.mapbox.mapboxsdk.exceptions.MapboxConfigurationException;

public final class Mapbox {

    private static Mapbox instance;

    private final Context context;
    private String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(context.getApplicationContext(), accessToken);
        } else {
            instance.accessToken = accessToken;
        }
        return instance;
    }

    /** Throws MapboxConfigurationException until getInstance was called. */
    public static synchronized String getAccessToken() {
        if (instance == null) {
            throw new MapboxConfigurationException();
        }
        return instance.accessToken;
    }
}
