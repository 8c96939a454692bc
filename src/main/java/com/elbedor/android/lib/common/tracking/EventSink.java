/*
 * Receives a named tracking event with a value and attribute maps.
 */
package com.elbedor.android.lib.common.tracking;

import java.util.Map;

public interface EventSink {
    void trackEvent(String name, long value, Map<String, Object> objectAttributes, Map<String, String> stringAttributes);
}
