// Stand-in for com.mapbox.mapboxsdk.location.OnLocationStaleListener of the Mapbox Maps SDK 9.2.
package com.mapbox.mapboxsdk.location;

public interface OnLocationStaleListener {

    void onStaleStateChange(boolean isStale);
}
