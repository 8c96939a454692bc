// Stand-in for com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener of the Mapbox Maps SDK 9.2.
package com.mapbox.mapboxsdk.location;

public interface OnCameraTrackingChangedListener {

    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}
