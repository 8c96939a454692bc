/*
 * Wires location, click and annotation handlers to a Mapbox map and forwards the three handler
 * interfaces to them. The public setup applies UI settings, positions the camera, then loads the
 * style asynchronously. Every loaded style tears all handlers down and sets them up again on that
 * style. Annotation processing runs in a fresh SupervisorJob on the main dispatcher, and teardown
 * undoes setup in exactly the reverse order.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.Context
import androidx.core.content.ContextCompat
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.elbedor.android.lib.R
import com.elbedor.android.lib.common.helpers.PreferenceHelper
import com.elbedor.android.lib.hub.entities.PlaceAnnotation
import com.elbedor.android.lib.maps.MapManager
import com.elbedor.android.lib.poi.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The default handlers share the same map and action callbacks; the click handler and annotation
 * handler defaults both receive the mapClickListener instance, so one listener serves all three.
 */
class MapboxMapHelper @JvmOverloads constructor(
    private val context: Context,
    private val mapView: MapView,
    private val mapboxMap: MapboxMap,
    private val clickActions: MapClickListener.Actions,
    private val annotationActions: AnnotationHandler.Actions,
    private val locationActions: LocationComponentHandler.LocationActions,
    private val locationComponentHandler: LocationComponentHandler = DefaultLocationComponentHandler(
        context = context, mapboxMap = mapboxMap, actions = locationActions
    ),
    private val mapClickListener: MapClickListener = MapClickListener(
        context = context,
        mapboxMap = mapboxMap,
        callback = clickActions
    ),
    private val mapClickHandler: MapClickHandler = DefaultMapClickHandler(
        mapboxMap = mapboxMap,
        clickListener = mapClickListener,
        clickActions = clickActions
    ),
    private val annotationHandler: AnnotationHandler = DefaultAnnotationHandler(
        context = context,
        mapView = mapView,
        mapboxMap = mapboxMap,
        mapClickListener = mapClickListener,
        clickActions = clickActions,
        annotationActions = annotationActions
    ),
) : LocationComponentHandler, MapClickHandler, AnnotationHandler {
    /**
     * Read only for its guideMap when placing the initial camera.
     */
    private val mapManager = MapManager.getInstance()
    /**
     * Replaced with a new job on every style setup, so cancelling it affects only the current
     * annotation processing.
     */
    private var job: Job = SupervisorJob()

    /**
     * The listener runs only after the style has loaded and every handler has been set up on it,
     * because it is invoked after onStyleUpdated.
     */
    @JvmOverloads
    fun setup(
        setupDoneListener: () -> Unit = {},
    ) {
        setGeneralMapSettings()
        setInitialCameraPosition()
        updateStyle { setupDoneListener() }
    }

    /**
     * Setups all components of content of the style
     * layers and sources available
     */
    override fun setup(
        style: Style,
    ) {
        mapClickListener.setup(style)
        annotationHandler.setup(style)
        // A cancelled parent job would cancel any new launch at once, so each setup needs a fresh
        // job after teardown cancelled the previous one.
        job = SupervisorJob()
        // The scope is not stored; the launched coroutine is reachable only through job.
        CoroutineScope(Dispatchers.Main + job).launch {
            annotationHandler.startAnnotationProcessing()
        }
        locationComponentHandler.setup(style)
        mapClickHandler.setup(style)
    }

    /**
     * Cancellation of annotation processing is requested before annotationHandler itself is torn
     * down.
     */
    override fun teardown() {
        mapClickHandler.teardown()
        locationComponentHandler.teardown()
        job.cancel()
        annotationHandler.teardown()
        mapClickListener.teardown()
    }

    /**
     * cancel the running annotation processing
     */
    fun destroy() {
        // Handlers are not torn down here; only the processing coroutine is cancelled.
        job.cancel()
    }

    /**
     * teardown and setup everything again
     */
    private fun onStyleUpdated(
        style: Style,
    ) {
        // This also runs on the first style load, so every handler's teardown is reached before
        // its first setup.
        teardown()
        setup(style)
    }

    /**
     * Loads the style from the style URL
     */
    @JvmOverloads
    fun updateStyle(
        callback: ((style: Style) -> Unit) = {},
    ) {
        // Each call reloads the style and repeats the full teardown and setup cycle once loading
        // completes.
        mapboxMap.setStyle(context.getString(R.string.style_url)) { style ->
            onStyleUpdated(style)
            callback(style)
        }
    }

    /**
     * Apply all general map parameters
     */
    private fun setGeneralMapSettings() {
        with(mapboxMap.uiSettings) {
            setAttributionTintColor(ContextCompat.getColor(context, R.color.elbedor_turquoise))
            isRotateGesturesEnabled = true
            isCompassEnabled = true
            // Tilt stays off while rotation and the compass stay on.
            isTiltGesturesEnabled = false
        }
    }

    /**
     * Setups the camera position if user has an offline map, align it with the offline maps and determine the available space of this map
     * else setup camera position according to the {@link PreferenceHelper#getMapCameraPosition()}
     */
    private fun setInitialCameraPosition() {
        val preferenceHelper = PreferenceHelper.getInstance(context)
        val cameraPosition = preferenceHelper.getMapCameraPosition()

        val currentGuideMap = mapManager.guideMap
        // Without a guide map, the stored camera position is applied unchanged, with no bounds or
        // zoom limit.
        if (currentGuideMap == null) {
            mapboxMap.cameraPosition = cameraPosition
            return
        }

        val mapBoundingBox = currentGuideMap.getEnclosingBoundingBox()
        // The 20 padding leaves a margin around the box; if no camera position fits, the minimum
        // zoom stays unchanged.
        val cameraPositionForBoundingBox = CameraUpdateFactory.newLatLngBounds(
            mapBoundingBox.latLngBounds, 20
        ).getCameraPosition(mapboxMap)
        if (cameraPositionForBoundingBox != null) {
            // Setting the minimum zoom to the zoom that fits the whole box stops the user from
            // zooming out beyond the guide map.
            mapboxMap.minZoomPreference = cameraPositionForBoundingBox.zoom
        }


        // Panning is limited so that the camera target stays inside the enclosing box.
        mapboxMap.setLatLngBoundsForCameraTarget(mapBoundingBox.latLngBounds)

        // Coverage is checked against the guide map itself, so a target inside the enclosing box
        // but outside every covered area still falls back to the largest box.
        if (!currentGuideMap.covers(GeoPoint(cameraPosition.target))) {
            // Camera position is not within map boundaries, default to largest box
            mapboxMap.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                    currentGuideMap.detectLargestBox().latLngBounds, 20
                )
            )
        } else {
            mapboxMap.cameraPosition = cameraPosition
        }
    }

    /**
     * Members from here on hold no state and delegate to annotationHandler or
     * locationComponentHandler.
     */
    override fun addSelectionMarker(latLng: LatLng) = annotationHandler.addSelectionMarker(latLng)

    override fun clearSearchResultAnnotations() = annotationHandler.clearSearchResultAnnotations()

    override fun displaySearchResultAnnotations(
        mapId: Int?,
        annotations: Collection<PlaceAnnotation>,
        moveCamera: Boolean,
    ) =
        annotationHandler.displaySearchResultAnnotations(mapId, annotations, moveCamera)

    override var locationLockMode: LocationLockMode
        get() = locationComponentHandler.locationLockMode
        set(value) {
            locationComponentHandler.locationLockMode = value
        }

    override val locationStale: Boolean
        get() = locationComponentHandler.locationStale

    override val searchResultInvocation: SearchPlaceAnnotationInvocation?
        get() = annotationHandler.searchResultInvocation

    override fun onSymbolClicked(symbol: Symbol) = annotationHandler.onSymbolClicked(symbol)

    override fun removeSelectionMarker() = annotationHandler.removeSelectionMarker()

    /**
     * Run in the caller's coroutine, so it is not bound to job and neither teardown nor destroy
     * cancels it.
     */
    override suspend fun startAnnotationProcessing() = annotationHandler.startAnnotationProcessing()

    override fun toggleLocationLock(): LocationLockMode =
        locationComponentHandler.toggleLocationLock()
}
