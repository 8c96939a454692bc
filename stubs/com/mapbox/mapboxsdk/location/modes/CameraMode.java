// Stand-in for com.mapbox.mapboxsdk.location.modes.CameraMode of the Mapbox Maps SDK 9.2: how the camera follows
// the user's location.
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {

    /** The camera doesn't follow the location. */
    public static final int NONE = 0;
    /** The camera follows the location. */
    public static final int TRACKING = 1;
    /** The camera follows the location and turns with the compass. */
    public static final int TRACKING_COMPASS = 2;

    private CameraMode() {
    }
}
