// Stand-in for com.mapbox.mapboxsdk.maps.OnMapReadyCallback of the Mapbox Maps SDK 9.2.
package com.mapbox.mapboxsdk.maps;

import androidx.annotation.NonNull;

public interface OnMapReadyCallback {

    void onMapReady(@NonNull MapboxMap mapboxMap);
}
