// Stand-in for com.mapbox.mapboxsdk.geometry.VisibleRegion of the Mapbox Maps SDK 9.2: the area the map view shows.
package com.mapbox.mapboxsdk.geometry;

public class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
