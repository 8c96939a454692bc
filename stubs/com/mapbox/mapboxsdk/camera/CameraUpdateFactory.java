// Stand-in for com.mapbox.mapboxsdk.camera.CameraUpdateFactory of the Mapbox Maps SDK 9.2: builds the camera changes
// the app uses. Fitting a box uses Web Mercator with 512 px tiles and the map view's size.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap mapboxMap) {
                return new CameraPosition.Builder(mapboxMap.getCameraPosition()).target(latLng).build();
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final double zoom) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap mapboxMap) {
                return new CameraPosition.Builder(mapboxMap.getCameraPosition()).target(latLng).zoom(zoom).build();
            }
        };
    }

    public static CameraUpdate bearingTo(final double bearing) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap mapboxMap) {
                return new CameraPosition.Builder(mapboxMap.getCameraPosition()).bearing(bearing).build();
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap mapboxMap) {
                Projection projection = mapboxMap.getProjection();
                double west = Projection.lngToWorldX(bounds.getLonWest());
                double east = Projection.lngToWorldX(bounds.getLonEast());
                double north = Projection.latToWorldY(bounds.getLatNorth());
                double south = Projection.latToWorldY(bounds.getLatSouth());
                double width = Math.max(1, projection.getWidth() - 2 * padding);
                double height = Math.max(1, projection.getHeight() - 2 * padding);
                double spanX = Math.max(east - west, 1e-12);
                double spanY = Math.max(south - north, 1e-12);
                double scale = Math.min(width / (spanX * Projection.TILE_SIZE), height / (spanY * Projection.TILE_SIZE));
                double zoom = Math.log(scale) / Math.log(2);
                LatLng center = new LatLng(Projection.worldYToLat((north + south) / 2), Projection.worldXToLng((west + east) / 2));
                return new CameraPosition.Builder().target(center).zoom(zoom).bearing(0).build();
            }
        };
    }
}
