// Stand-in for com.mapbox.mapboxsdk.location.LocationComponent of the Mapbox Maps SDK 9.2 (the location puck is
// drawn by the native renderer, which can't run here). Activated, it takes the best location engine of the served
// mapbox-android-core; enabled, it requests updates from it, keeps the last location, moves the camera to each new
// location while the camera mode tracks, and reports the location stale after 30 s without an update.
package com.mapbox.mapboxsdk.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocationComponent {

    private static final long STALE_STATE_TIMEOUT_MS = 30000;

    private final MapboxMap mapboxMap;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnLocationStaleListener> onLocationStaleListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraTrackingChangedListener> onCameraTrackingChangedListeners = new CopyOnWriteArrayList<>();
    private final LocationEngineRequest locationEngineRequest = new LocationEngineRequest.Builder(1000)
            .setFastestInterval(1000)
            .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
            .build();

    private boolean activated;
    private boolean enabled;
    private boolean stale;
    private LocationEngine locationEngine;
    private Location lastLocation;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = RenderMode.NORMAL;

    private final Runnable staleRunnable = new Runnable() {
        @Override
        public void run() {
            setStale(true);
        }
    };

    private final LocationEngineCallback<LocationEngineResult> engineCallback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            if (result != null && result.getLastLocation() != null) {
                onNewLocation(result.getLastLocation());
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
        }
    };

    /** Created by MapboxMap.getLocationComponent(). */
    public LocationComponent(@NonNull MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(@NonNull LocationComponentActivationOptions options) {
        if (locationEngine == null) {
            locationEngine = LocationEngineProvider.getBestLocationEngine(options.context());
        }
        activated = true;
    }

    public boolean isLocationComponentActivated() {
        return activated;
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        if (!activated || enabled == isEnabled) {
            return;
        }
        enabled = isEnabled;
        if (enabled) {
            locationEngine.getLastLocation(engineCallback);
            locationEngine.requestLocationUpdates(locationEngineRequest, engineCallback, Looper.getMainLooper());
            handler.postDelayed(staleRunnable, STALE_STATE_TIMEOUT_MS);
        } else {
            locationEngine.removeLocationUpdates(engineCallback);
            handler.removeCallbacks(staleRunnable);
        }
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    @Nullable
    public LocationEngine getLocationEngine() {
        return locationEngine;
    }

    @NonNull
    public LocationEngineRequest getLocationEngineRequest() {
        return locationEngineRequest;
    }

    @Nullable
    public Location getLastKnownLocation() {
        return lastLocation;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public void setCameraMode(int cameraMode) {
        if (this.cameraMode == cameraMode) {
            return;
        }
        this.cameraMode = cameraMode;
        for (OnCameraTrackingChangedListener listener : onCameraTrackingChangedListeners) {
            listener.onCameraTrackingChanged(cameraMode);
        }
        followLocation();
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public void addOnLocationStaleListener(@NonNull OnLocationStaleListener listener) {
        onLocationStaleListeners.add(listener);
    }

    public void addOnCameraTrackingChangedListener(@NonNull OnCameraTrackingChangedListener listener) {
        onCameraTrackingChangedListeners.add(listener);
    }

    public void removeOnCameraTrackingChangedListener(@NonNull OnCameraTrackingChangedListener listener) {
        onCameraTrackingChangedListeners.remove(listener);
    }

    private void onNewLocation(Location location) {
        lastLocation = location;
        setStale(false);
        if (enabled) {
            handler.removeCallbacks(staleRunnable);
            handler.postDelayed(staleRunnable, STALE_STATE_TIMEOUT_MS);
        }
        followLocation();
    }

    private void followLocation() {
        if (lastLocation != null && (cameraMode == CameraMode.TRACKING || cameraMode == CameraMode.TRACKING_COMPASS)) {
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lastLocation)));
        }
    }

    private void setStale(boolean isStale) {
        if (stale != isStale) {
            stale = isStale;
            for (OnLocationStaleListener listener : onLocationStaleListeners) {
                listener.onStaleStateChange(isStale);
            }
        }
    }
}
