package com.elbedor.android.lib.common.tracking;

import android.os.Bundle;

import java.util.Map;

/**
 * Forwards the tracked events to Firebase Analytics, with their attributes as string parameters.
 */
public class FirebaseEventSink implements EventSink {

    @Override
    public void trackEvent(String name, long value, Map<String, Object> objectAttributes, Map<String, String> stringAttributes) {
        Bundle params = new Bundle();
        for (Map.Entry<String, String> entry : stringAttributes.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                params.putString(entry.getKey(), entry.getValue());
            }
        }
        if (value > 0) {
            params.putLong("value", value);
        }
        TrackingManager.FirebaseHelper.logEvent(name, params);
    }
}
