// Stand-in for com.mapbox.mapboxsdk.location.modes.RenderMode of the Mapbox Maps SDK 9.2: how the location puck looks.
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {

    public static final int NORMAL = 0;
    public static final int COMPASS = 1;

    private RenderMode() {
    }
}
