/*
 * Persists tracking events as HubEvent rows through the app's ContentResolver. Each event carries
 * its name and its string attributes. These are merged with a user agent and the device model,
 * both captured once in the constructor.
 */
package com.elbedor.android.lib.common.tracking;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;

import com.elbedor.android.lib.hub.entities.HubEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HubEventSink implements EventSink {
    private final ContentResolver cr;
    private final Map<String, String> defaultAttributes = new HashMap<>();

    public HubEventSink(Context context) {
        defaultAttributes.put("user_agent", TrackingManager.stringifyAttributeValue(System.getProperty("http.agent")));
        defaultAttributes.put("device_type", Build.MODEL);
        cr = context.getContentResolver();
    }

    @Override
    public void trackEvent(String name, long value, Map<String, Object> objectAttributes, Map<String, String> stringAttributes) {
        // The defaults overwrite any caller values with the same keys. This also modifies the
        // caller's map, so that map must be mutable.
        stringAttributes.putAll(defaultAttributes);
        Iterator<Map.Entry<String, String>> iterator = stringAttributes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getKey() == null || entry.getValue() == null) {
                // Removing through the iterator avoids ConcurrentModificationException. Entries
                // with a null key or null value are dropped before persisting.
                iterator.remove();
            }
        }
        HubEvent hubEvent = new HubEvent(name, stringAttributes);
        hubEvent.persist(cr);
    }
}
