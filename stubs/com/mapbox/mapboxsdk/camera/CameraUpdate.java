// Stand-in for com.mapbox.mapboxsdk.camera.CameraUpdate of the Mapbox Maps SDK 9.2: a camera change, resolved
// against the map it is applied to.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {

    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
