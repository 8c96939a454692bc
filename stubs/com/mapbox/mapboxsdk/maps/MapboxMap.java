// Stand-in for com.mapbox.mapboxsdk.maps.MapboxMap of the Mapbox Maps SDK 9.2 (its renderer is native and can't run
// here). Keeps the camera (moves finish on the next main-looper turn, then the camera-idle listeners run), the style
// with its sources/layers/images, the location component and the click/long-click/camera-idle listeners; taps on the
// MapView reach the click listeners. Rendered features are the Point features of the style's GeoJSON sources whose
// pixel position (see Projection) lies in the queried box.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapboxMap {

    public interface OnMapClickListener {
        boolean onMapClick(@NonNull LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(@NonNull LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    private static final double MAX_ZOOM = 25.5;
    private static final double MAX_LATITUDE = 85.051128779806;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final List<OnMapClickListener> onMapClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapLongClickListener> onMapLongClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraIdleListener> onCameraIdleListeners = new CopyOnWriteArrayList<>();

    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private double minZoom = 0;
    private LatLngBounds targetBounds;
    private CancelableCallback pendingCallback;
    private int transitionId;

    private Style style;
    private int styleId;
    private LocationComponent locationComponent;

    MapboxMap(MapView mapView) {
        projection = new Projection(mapView, this);
    }

    void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        transitionId++;
        pendingCallback = null;
        if (style != null) {
            style.clear();
        }
    }

    // Style

    public void setStyle(String uri, final Style.OnStyleLoaded callback) {
        final Style newStyle = new Style(uri);
        final int id = ++styleId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (id != styleId) {
                    return;
                }
                if (style != null) {
                    style.clear();
                }
                style = newStyle;
                newStyle.onDidFinishLoadingStyle();
                if (callback != null) {
                    callback.onStyleLoaded(newStyle);
                }
            }
        });
    }

    /** The style once it has loaded, else null. */
    @Nullable
    public Style getStyle() {
        return style != null && style.isFullyLoaded() ? style : null;
    }

    // Settings and components

    @NonNull
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    @NonNull
    public Projection getProjection() {
        return projection;
    }

    @NonNull
    public LocationComponent getLocationComponent() {
        if (locationComponent == null) {
            locationComponent = new LocationComponent(this);
        }
        return locationComponent;
    }

    // Camera

    @NonNull
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(@NonNull final CameraPosition cameraPosition) {
        moveCamera(new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap mapboxMap) {
                return cameraPosition;
            }
        });
    }

    public double getMinZoomPreference() {
        return minZoom;
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = Math.max(0, Math.min(MAX_ZOOM, minZoom));
        applyCamera(cameraPosition);
    }

    public void setLatLngBoundsForCameraTarget(@Nullable LatLngBounds latLngBounds) {
        targetBounds = latLngBounds;
        applyCamera(cameraPosition);
    }

    public void moveCamera(@NonNull CameraUpdate update) {
        transition(update, null);
    }

    public void easeCamera(@NonNull CameraUpdate update, int durationMs) {
        transition(update, null);
    }

    public void easeCamera(@NonNull CameraUpdate update, int durationMs, @Nullable CancelableCallback callback) {
        transition(update, callback);
    }

    public void animateCamera(@NonNull CameraUpdate update) {
        transition(update, null);
    }

    public void animateCamera(@NonNull CameraUpdate update, int durationMs, @Nullable CancelableCallback callback) {
        transition(update, callback);
    }

    /**
     * Moves the camera at once; the callback's onFinish and the camera-idle listeners follow on the next turn of the
     * main looper, unless another camera change comes first (then the callback gets onCancel).
     */
    private void transition(CameraUpdate update, CancelableCallback callback) {
        CameraPosition position = update.getCameraPosition(this);
        CancelableCallback interrupted = pendingCallback;
        pendingCallback = null;
        final int id = ++transitionId;
        if (interrupted != null) {
            interrupted.onCancel();
        }
        if (position != null) {
            applyCamera(position);
        }
        pendingCallback = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (id != transitionId) {
                    return;
                }
                CancelableCallback finished = pendingCallback;
                pendingCallback = null;
                if (finished != null) {
                    finished.onFinish();
                }
                for (OnCameraIdleListener listener : onCameraIdleListeners) {
                    listener.onCameraIdle();
                }
            }
        });
    }

    private void applyCamera(CameraPosition position) {
        LatLng target = position.target != null ? position.target : cameraPosition.target;
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, target.getLatitude()));
        double lng = target.getLongitude();
        if (targetBounds != null) {
            lat = Math.max(targetBounds.getLatSouth(), Math.min(targetBounds.getLatNorth(), lat));
            lng = Math.max(targetBounds.getLonWest(), Math.min(targetBounds.getLonEast(), lng));
        }
        double zoom = Math.max(minZoom, Math.min(MAX_ZOOM, position.zoom));
        double bearing = ((position.bearing % 360) + 360) % 360;
        cameraPosition = new CameraPosition.Builder()
                .target(lat == target.getLatitude() && lng == target.getLongitude() ? target : new LatLng(lat, lng))
                .zoom(zoom).bearing(bearing).build();
    }

    // Listeners

    public void addOnMapClickListener(@NonNull OnMapClickListener listener) {
        onMapClickListeners.add(listener);
    }

    public void removeOnMapClickListener(@NonNull OnMapClickListener listener) {
        onMapClickListeners.remove(listener);
    }

    public void addOnMapLongClickListener(@NonNull OnMapLongClickListener listener) {
        onMapLongClickListeners.add(listener);
    }

    public void removeOnMapLongClickListener(@NonNull OnMapLongClickListener listener) {
        onMapLongClickListeners.remove(listener);
    }

    public void addOnCameraIdleListener(@NonNull OnCameraIdleListener listener) {
        onCameraIdleListeners.add(listener);
    }

    public void removeOnCameraIdleListener(@NonNull OnCameraIdleListener listener) {
        onCameraIdleListeners.remove(listener);
    }

    /** A tap at a point of the map: the click listeners in order, until one handles it. */
    void notifyOnMapClick(LatLng point) {
        for (OnMapClickListener listener : onMapClickListeners) {
            if (listener.onMapClick(point)) {
                return;
            }
        }
    }

    /** A long press at a point of the map: the long-click listeners in order, until one handles it. */
    void notifyOnMapLongClick(LatLng point) {
        for (OnMapLongClickListener listener : onMapLongClickListeners) {
            if (listener.onMapLongClick(point)) {
                return;
            }
        }
    }

    // Rendered features

    @NonNull
    public List<Feature> queryRenderedFeatures(@NonNull RectF coordinates, @Nullable String... layerIds) {
        return queryRenderedFeatures(coordinates, null, layerIds);
    }

    /** Topmost layer first. */
    @NonNull
    public List<Feature> queryRenderedFeatures(@NonNull RectF coordinates, @Nullable Expression filter, @Nullable String... layerIds) {
        List<Feature> result = new ArrayList<>();
        Style current = getStyle();
        if (current == null) {
            return result;
        }
        List<String> wanted = layerIds != null && layerIds.length > 0 ? Arrays.asList(layerIds) : null;
        List<Layer> layers = current.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (wanted != null && !wanted.contains(layer.getId())) {
                continue;
            }
            Source source = current.getSource(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(filter)) {
                if (feature.geometry() instanceof Point) {
                    Point point = (Point) feature.geometry();
                    PointF pixel = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
                    if (coordinates.contains(pixel.x, pixel.y)) {
                        result.add(feature);
                    }
                }
            }
        }
        return result;
    }
}
