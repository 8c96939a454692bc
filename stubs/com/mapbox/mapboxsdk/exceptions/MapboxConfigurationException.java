// Stand-in for com.mapbox.mapboxsdk.exceptions.MapboxConfigurationException of the Mapbox Maps SDK 9.2:
// thrown when the SDK is used before Mapbox.getInstance(Context, String).
package com.mapbox.mapboxsdk.exceptions;

public class MapboxConfigurationException extends RuntimeException {

    public MapboxConfigurationException() {
        super("Mapbox.getInstance(Context, String) must be called before the map is used.");
    }
}
