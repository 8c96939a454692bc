// Stand-in for com.mapbox.mapboxsdk.maps.Projection of the Mapbox Maps SDK 9.2: converts between coordinates and
// pixels of the map view with Web Mercator (512 px tiles) around the camera target. Bearing and tilt are ignored.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {

    /** Stand-in helpers: size of a tile in pixels, and the Web Mercator world coordinates (0..1). */
    public static final double TILE_SIZE = 512.0;
    private static final double MAX_LATITUDE = 85.051128779806;
    private static final double EARTH_CIRCUMFERENCE_METERS = 2 * Math.PI * 6378137.0;
    private static final int DEFAULT_SIZE = 512;

    private final MapView mapView;
    private final MapboxMap mapboxMap;

    Projection(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
    }

    public static double lngToWorldX(double lng) {
        return (lng + 180.0) / 360.0;
    }

    public static double latToWorldY(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public static double worldXToLng(double x) {
        return x * 360.0 - 180.0;
    }

    public static double worldYToLat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    /** Width of the map view in pixels (512 while it is not laid out). */
    public int getWidth() {
        return mapView != null && mapView.getWidth() > 0 ? mapView.getWidth() : DEFAULT_SIZE;
    }

    /** Height of the map view in pixels (512 while it is not laid out). */
    public int getHeight() {
        return mapView != null && mapView.getHeight() > 0 ? mapView.getHeight() : DEFAULT_SIZE;
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, mapboxMap.getCameraPosition().zoom);
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double size = worldSize();
        double x = (lngToWorldX(location.getLongitude()) - lngToWorldX(camera.target.getLongitude())) * size + getWidth() / 2.0;
        double y = (latToWorldY(location.getLatitude()) - latToWorldY(camera.target.getLatitude())) * size + getHeight() / 2.0;
        return new PointF((float) x, (float) y);
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double size = worldSize();
        double x = lngToWorldX(camera.target.getLongitude()) + (point.x - getWidth() / 2.0) / size;
        double y = latToWorldY(camera.target.getLatitude()) + (point.y - getHeight() / 2.0) / size;
        return new LatLng(worldYToLat(Math.max(0, Math.min(1, y))), worldXToLng(Math.max(0, Math.min(1, x))));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreenLocation(new PointF(0, 0));
        LatLng southEast = fromScreenLocation(new PointF(getWidth(), getHeight()));
        return new VisibleRegion(LatLngBounds.from(northWest.getLatitude(), southEast.getLongitude(),
                southEast.getLatitude(), northWest.getLongitude()));
    }

    public double getMetersPerPixelAtLatitude(double latitude) {
        return Math.cos(Math.toRadians(latitude)) * EARTH_CIRCUMFERENCE_METERS / worldSize();
    }
}
