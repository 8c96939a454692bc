// Stand-in for com.mapbox.mapboxsdk.geometry.LatLngBounds of the Mapbox Maps SDK 9.2: a north/east/south/west box.
package com.mapbox.mapboxsdk.geometry;

import java.util.ArrayList;
import java.util.List;

public class LatLngBounds {

    private final double latitudeNorth;
    private final double longitudeEast;
    private final double latitudeSouth;
    private final double longitudeWest;

    LatLngBounds(double northLatitude, double eastLongitude, double southLatitude, double westLongitude) {
        this.latitudeNorth = northLatitude;
        this.longitudeEast = eastLongitude;
        this.latitudeSouth = southLatitude;
        this.longitudeWest = westLongitude;
    }

    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    public double getLatNorth() {
        return latitudeNorth;
    }

    public double getLatSouth() {
        return latitudeSouth;
    }

    public double getLonEast() {
        return longitudeEast;
    }

    public double getLonWest() {
        return longitudeWest;
    }

    public LatLng getCenter() {
        return new LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2);
    }

    public boolean contains(LatLng latLng) {
        double lat = latLng.getLatitude();
        double lng = latLng.getLongitude();
        return lat <= latitudeNorth && lat >= latitudeSouth && lng <= longitudeEast && lng >= longitudeWest;
    }

    /** Collects points and builds the smallest box holding them all. */
    public static final class Builder {

        private final List<LatLng> latLngList = new ArrayList<>();

        public Builder includes(List<LatLng> latLngs) {
            latLngList.addAll(latLngs);
            return this;
        }

        public LatLngBounds build() {
            if (latLngList.isEmpty()) {
                throw new IllegalStateException("Cannot build a LatLngBounds without points");
            }
            double north = -90, south = 90, east = -180, west = 180;
            for (LatLng latLng : latLngList) {
                north = Math.max(north, latLng.getLatitude());
                south = Math.min(south, latLng.getLatitude());
                east = Math.max(east, latLng.getLongitude());
                west = Math.min(west, latLng.getLongitude());
            }
            return new LatLngBounds(north, east, south, west);
        }
    }
}
