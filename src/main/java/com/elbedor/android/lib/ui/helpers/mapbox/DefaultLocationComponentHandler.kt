/*
 * Drives the map's location puck and camera follow state through a three-step lock mode: off,
 * follow the location, or follow with compass bearing. A property setter moves the camera toward
 * the user and then switches the component's camera mode. setup activates the component and
 * subscribes to location updates, stale changes and tracking changes, and teardown unsubscribes;
 * each does work only when location permission is granted. Location fixes drive a bounds check
 * against the guide map, a one-time location request, and the stale flag, and each change is
 * reported to actions.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.Context
import android.location.Location
import android.os.Looper
import androidx.annotation.UiThread
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener
import com.mapbox.mapboxsdk.location.OnLocationStaleListener
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.elbedor.android.lib.R
import com.elbedor.android.lib.ElbedorBuildConfig
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper
import com.elbedor.android.lib.maps.MapManager
import com.elbedor.android.lib.poi.GeoPoint
import com.elbedor.android.lib.ui.helpers.doIAmOnLocationRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.exp

class DefaultLocationComponentHandler(
        private val context: Context,
        private val mapboxMap: MapboxMap,
        private val actions: LocationComponentHandler.LocationActions,
) : LocationComponentHandler {
    /**
     * A new mode may not take effect at once. Assignments are ignored while the component is not
     * activated. When the camera is far from the user, it first flies there and applies the mode
     * only if that animation finishes without being cancelled. Equal values are ignored, so
     * repeated assignments stop here.
     */
    @set:UiThread
    override var locationLockMode = LocationLockMode.LOCATION_LOCK_OFF
        set(value) {
            if (field != value) {
                val locationComponent = mapboxMap.locationComponent
                if (locationComponent.isLocationComponentActivated) {
                    // fix for components w/o permission and not-yet-initialized components
                    val location = locationComponent.lastKnownLocation
                    val locationLatLng = location?.let { LatLng(it) }
                    // Locking onto a fix outside the guide map is refused. The assignment below
                    // recurses while field still holds the old mode, so it takes the immediate
                    // switch branch to OFF.
                    if (location != null && value != LocationLockMode.LOCATION_LOCK_OFF &&
                            !checkLocationAllowed(location)
                    ) {
                        locationLockMode = LocationLockMode.LOCATION_LOCK_OFF
                        return
                    }
                    var animDuration = 0
                    if (locationLatLng != null) {
                        val currentPosition =
                                mapboxMap.projection.visibleRegion.latLngBounds.center
                        val meter = locationLatLng.distanceTo(currentPosition)
                        // The duration grows with distance and levels off at 2000 ms. For example,
                        // 10 km gives (1 - e^-1) * 2000, about 1264 ms; 513 m gives about 100 ms;
                        // 0 m gives 0.
                        animDuration = ((1.0 - exp(-meter / 10000.0)) * 2000.0).toInt()
                    }
                    // Only a lock onto a fix more than about 513 m away flies there first. Turning
                    // the lock off, or locking onto a nearer fix, switches the mode immediately.
                    if (locationLatLng != null &&
                            value != LocationLockMode.LOCATION_LOCK_OFF &&
                            animDuration > 100
                    ) {
                        var cameraUpdate = CameraUpdateFactory.newLatLngZoom(locationLatLng, 16.0)
                        // Here the change can only be from compass lock to location lock, so the
                        // zoom-16 update is wrapped to also turn the bearing back to north.
                        if (field == LocationLockMode.LOCATION_LOCK_ROTATION) {
                            val latLngUpdate = cameraUpdate
                            cameraUpdate = object : CameraUpdate {
                                override fun getCameraPosition(mapboxMap: MapboxMap): CameraPosition {
                                    return CameraPosition.Builder(
                                            latLngUpdate.getCameraPosition(mapboxMap)
                                    )
                                            .bearing(0.0)
                                            .build()
                                }
                            }
                        }
                        mapboxMap.animateCamera(
                                cameraUpdate,
                                animDuration,
                                object : MapboxMap.CancelableCallback {
                                    // onCancel sets this so a cancelled animation never applies
                                    // the new mode, and onFinish sets it so the mode is applied at
                                    // most once.
                                    private var finished = false
                                    override fun onCancel() {
                                        finished = true
                                    }

                                    override fun onFinish() {
                                        if (!finished) {
                                            // This reassigns through the setter while field still
                                            // holds the old mode. The camera now sits near the
                                            // fix, so the short duration normally leads to the
                                            // immediate switch branch.
                                            locationLockMode = value
                                            finished = true
                                        }
                                    }
                                })
                    } else {
                        // When leaving compass lock without an animation, the camera is turned
                        // back to north.
                        if (field == LocationLockMode.LOCATION_LOCK_ROTATION)
                            mapboxMap.animateCamera(CameraUpdateFactory.bearingTo(0.0))
                        field = value
                        val mode = when (value) {
                            LocationLockMode.LOCATION_LOCK_LOCATION -> CameraMode.TRACKING
                            LocationLockMode.LOCATION_LOCK_ROTATION -> CameraMode.TRACKING_COMPASS
                            LocationLockMode.LOCATION_LOCK_OFF -> CameraMode.NONE
                        }
                        // If the tracking listener reports this change back, its assignment equals
                        // field and is ignored.
                        locationComponent.cameraMode = mode
                        actions.locationLockModeChanged(value)
                    }
                }
            }
        }

    @UiThread
    private fun checkLocationAllowed(location: Location): Boolean {
        mapManager.guideMap?.let { guideMap ->
            if (!guideMap.covers(GeoPoint(location))) {
                locationLockMode = LocationLockMode.LOCATION_LOCK_OFF
                actions.locationOutOfBounds(location)
                return false
            }
        }
        return true
    }

    private val mapManager =
            MapManager.getInstance() // FIXME MapManager should not be used here directly!
    private var locationTrackingChangedListener: OnCameraTrackingChangedListener? = null
    /**
     * Makes sure the location request is launched for the first fix only, over the life of this
     * handler.
     */
    private var iAmOnLocationCallDone = false

    /**
     * Starts as stale until setup or a fix says otherwise. Every assignment is forwarded to
     * actions, even an equal one, so the engine callback compares before assigning.
     */
    override var locationStale = true
        @UiThread set(value) {
            field = value
            actions.locationStale(value)
        }

    private val locationCallback: LocationEngineCallback<LocationEngineResult> = object : LocationEngineCallback<LocationEngineResult> {
        override fun onSuccess(locationEngineResult: LocationEngineResult?) {
            // Null results, and results without a last location, are ignored.
            locationEngineResult?.lastLocation?.also { location ->
                if (locationLockMode != LocationLockMode.LOCATION_LOCK_OFF &&
                        !checkLocationAllowed(location)
                ) {
                    locationLockMode = LocationLockMode.LOCATION_LOCK_OFF
                }

                if (!ElbedorBuildConfig.isGuideApp() && !iAmOnLocationCallDone) {
                    iAmOnLocationCallDone = true
                    // The request runs on a background dispatcher in a new scope that is not tied
                    // to this handler, so teardown does not stop it.
                    CoroutineScope(Dispatchers.Default).launch {
                        doIAmOnLocationRequest(context, location)
                    }
                }

                if (locationStale) locationStale = false
            }
        }

        override fun onFailure(exception: Exception) {
            // A failed update marks the location stale only once, until a successful fix clears
            // the flag again.
            if (!locationStale) locationStale = true
        }
    }

    // -------------------------------------------------------------------------
    // Public methods
    // -------------------------------------------------------------------------
    override fun toggleLocationLock(): LocationLockMode {
        // Cycles from off to location, from location to rotation, and from rotation back to off,
        // then returns the mode as it was before the call. The new mode may not yet be applied
        // when this returns.
        val previousMode = locationLockMode
        locationLockMode = when (locationLockMode) {
            LocationLockMode.LOCATION_LOCK_OFF -> LocationLockMode.LOCATION_LOCK_LOCATION
            LocationLockMode.LOCATION_LOCK_LOCATION ->
                LocationLockMode.LOCATION_LOCK_ROTATION
            LocationLockMode.LOCATION_LOCK_ROTATION -> LocationLockMode.LOCATION_LOCK_OFF
        }
        return previousMode
    }

    @UiThread
    override fun setup(style: Style) {
        // Without permission, nothing is activated and the location is only reported as stale.
        if (RuntimePermissionHelper.isLocationPermissionEnabled(context)) {
            val locationComponent = mapboxMap.locationComponent
            // FIXME: We need to make sure, that the first fix uses location
            // (instead of network) data (probably into the search settings)
            locationComponent.activateLocationComponent(
                    LocationComponentActivationOptions.builder(context, style)
                            .locationComponentOptions(LocationComponentOptions.builder(context)
                                    .foregroundTintColor(
                                        context.getColor(R.color.elbedor_turquoise))
                                    .bearingTintColor(
                                        context.getColor(R.color.elbedor_turquoise))
                                    .accuracyColor(context.getColor(R.color.elbedor_light_turquoise))
                                    .build())
                            .build()
            )
            // The location counts as stale only when the component has no last known fix yet.
            locationStale = locationComponent.lastKnownLocation == null
            // Updates arrive on the main looper, matching the UI-thread setters that the callback
            // calls.
            locationComponent.locationEngine?.let { locationEngine ->
                locationEngine.requestLocationUpdates(
                        locationComponent.locationEngineRequest,
                        locationCallback, Looper.getMainLooper())
            }
            // The component's own stale reports also set the flag, separately from engine
            // failures.
            locationComponent.addOnLocationStaleListener(object : OnLocationStaleListener {
                override fun onStaleStateChange(isStale: Boolean) {
                    locationStale = isStale
                }
            })
            locationComponent.isLocationComponentEnabled = true
            locationComponent.renderMode = RenderMode.COMPASS // TODO check if it works
            val trackListener = object : OnCameraTrackingChangedListener {
                override fun onCameraTrackingDismissed() {
                }

                override fun onCameraTrackingChanged(currentMode: Int) {
                    // Maps the component's camera mode back to a lock mode, so tracking changes
                    // made outside this class update locationLockMode and notify actions. Unknown
                    // modes count as off.
                    locationLockMode = when (currentMode) {
                        CameraMode.NONE -> LocationLockMode.LOCATION_LOCK_OFF
                        CameraMode.TRACKING -> LocationLockMode.LOCATION_LOCK_LOCATION
                        CameraMode.TRACKING_COMPASS -> LocationLockMode.LOCATION_LOCK_ROTATION
                        else -> LocationLockMode.LOCATION_LOCK_OFF
                    }
                }
            }
            locationComponent.addOnCameraTrackingChangedListener(trackListener)
            // Kept so that teardown can remove exactly this listener.
            locationTrackingChangedListener = trackListener
        } else {
            locationStale = true
        }
    }

    @UiThread
    override fun teardown() {
        // Mirrors the permission check in setup. Location updates are removed only while the
        // component is still activated.
        if (RuntimePermissionHelper.isLocationPermissionEnabled(context)) {
            val locationComponent = mapboxMap.locationComponent
            locationTrackingChangedListener?.let { locationComponent.removeOnCameraTrackingChangedListener(it) }
            if (locationComponent.isLocationComponentActivated) {
                locationComponent.locationEngine?.let { locationEngine ->
                    locationEngine.removeLocationUpdates(locationCallback)
                }
            }
        }
    }
}
