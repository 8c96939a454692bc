/*
 * Manages Mapbox annotations for one map. setup(style) builds two layers. A fill layer dims
 * everything outside the guide map's outline. A symbol layer is shared by the selection marker,
 * saved-place and search-place handlers, and teardown() undoes this in reverse. Map clicks pass
 * through a pre listener, the symbol manager's own click resolution and a post listener, in
 * registration order. These share the annotationClicked flag so that a tap on a symbol consumes
 * the event. Search results go through a conflated channel that keeps only the latest request,
 * which the processing launched by startAnnotationProcessing consumes.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.Context

import androidx.core.content.ContextCompat

import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.FillManager
import com.mapbox.mapboxsdk.plugins.annotation.FillOptions
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.style.layers.Property.ICON_ROTATION_ALIGNMENT_VIEWPORT
import com.mapbox.mapboxsdk.utils.ColorUtils
import com.elbedor.android.lib.R
import com.elbedor.android.lib.hub.entities.PlaceAnnotation
import com.elbedor.android.lib.maps.MapManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.channels.trySendBlocking

import kotlin.coroutines.coroutineContext

class DefaultAnnotationHandler(
    private val context: Context,
    private val mapView: MapView,
    private val mapboxMap: MapboxMap,
    private val mapClickListener: MapClickListener,
    private val clickActions: MapClickListener.Actions,
    private val annotationActions: AnnotationHandler.Actions
) : AnnotationHandler {

    private val mapManager = MapManager.getInstance()

    private var fillManager: FillManager? = null
    private var symbolManager: SymbolManager? = null

    /**
     * True only between the pre and post click handlers of one map click, while the symbol manager
     * decides whether an annotation was hit.
     */
    internal var clickResolutionInProgress = false
    /**
     * The pre handler resets this on every click and annotationClickHandler sets it. The post
     * handler returns it, so a symbol hit stops later map click listeners.
     */
    private var annotationClicked = false

    /**
     * Kept so that a marker requested before setup, or across a teardown and a new setup, is
     * re-added to the new SelectionMarkerHandler.
     */
    private var selectionMarkerLocation: LatLng? = null
    private var selectionMarkerHandler: SelectionMarkerHandler? = null

    internal var savedPlaceAnnotationHandler: SavedPlaceAnnotationHandler? = null

    internal var searchPlaceAnnotationHandler: SearchPlaceAnnotationHandler? = null

    /**
     * Only the latest invocation is kept, so a quick series of display and clear calls collapses
     * to the last one. valueOrNull exposes that one through searchResultInvocation.
     */
    internal val searchPlaceAnnotationChannel = ConflatedBroadcastChannel<SearchPlaceAnnotationInvocation>()

    private val preAnnotationClickHandler: (LatLng) -> Boolean = {
        clickResolutionInProgress = true
        annotationClicked = false
        false // continue processing other listeners
    }

    /**
     * A null symbol leaves annotationClicked false, so the post handler lets the click fall
     * through to the map.
     */
    private val annotationClickHandler: (it: Symbol?) -> Unit = {
        if (it != null) {
            annotationClicked = true
            mapClickListener.onAnnotationClick(it)
        }
    }

    private val postAnnotationClickHandler: (LatLng) -> Boolean = {
        clickResolutionInProgress = false
        annotationClicked // stop processing other listeners when annotation are clicked
    }

    override fun addSelectionMarker(latLng: LatLng) {
        selectionMarkerLocation = latLng
        selectionMarkerHandler?.addSelectionMarker(latLng)
    }

    override fun removeSelectionMarker() {
        selectionMarkerLocation = null
        selectionMarkerHandler?.removeSelectionMarker()
    }

    override fun setup(style: Style) {
        FillManager(mapView, mapboxMap, style).also {
            setup(it)
            fillManager = it
        }

        mapboxMap.addOnMapClickListener(preAnnotationClickHandler)

        SymbolManager(mapView, mapboxMap, style).also {
            setup(it, style)
            symbolManager = it
        }

        // this must be located after the `mapboxMap.addOnMapClickListener(preAnnotationClickHandler)` call, otherwise the click events are propagated to
        // the point "behind" our annotation.
        mapboxMap.addOnMapClickListener(postAnnotationClickHandler)
    }

    /**
     * Listeners are removed in the reverse order of setup. The managers are nulled, so a second
     * teardown does not touch them again.
     */
    override fun teardown() {
        fillManager?.also { teardown(it) }
        fillManager = null

        mapboxMap.removeOnMapClickListener(postAnnotationClickHandler)

        symbolManager?.also { teardown(it) }
        symbolManager = null

        mapboxMap.removeOnMapClickListener(preAnnotationClickHandler)
    }

    /**
     * Does nothing when the map manager has no guide map.
     */
    private fun setup(fillManager: FillManager) {
        // Add a background-colored polygon with a hole to mask all map parts except the guide map:
        mapManager.guideMap?.apply {
            val backgroundColor = ContextCompat.getColor(context, R.color.color_map_background)
            // Outer ring covering the whole globe. It is closed by repeating its first corner.
            val worldRing = LineString.fromLngLats(
                listOf(
                    Point.fromLngLat(-180.0, -90.0),
                    Point.fromLngLat(-180.0, 90.0),
                    Point.fromLngLat(180.0, 90.0),
                    Point.fromLngLat(180.0, -90.0),
                    Point.fromLngLat(-180.0, -90.0)
                )
            )

            // Each ring is read as a flat sequence of alternating lat and lng values. zipWithNext
            // pairs every value with the next one, and keeping even indices drops the pairs that
            // straddle two points. For example [10, 20, 11, 21] gives pairs (10,20), (20,11) and
            // (11,21), of which (10,20) and (11,21) remain, as Point(20,10) and Point(21,11).
            val innerRing = shape.multiPolygon.rings()
                .map { ringToEvenPointsPoly ->
                    LineString.fromLngLats(
                        ringToEvenPointsPoly.asIterable()
                            .zipWithNext { lat, lng ->
                                Point.fromLngLat(lng, lat)
                            }.filterIndexed { index, _ ->
                                index % 2 == 0
                            }
                    )
                }

            // Each converted ring becomes a hole in the world polygon. Only the guide map area is
            // left free of the 95% opaque background color.
            fillManager.create(
                FillOptions()
                    .withGeometry(Polygon.fromOuterInner(worldRing, innerRing))
                    .withFillColor(ColorUtils.colorToRgbaString(backgroundColor))
                    .withFillOpacity(0.95f)
            )
        }
    }

    private fun teardown(fillManager: FillManager) {
        fillManager.deleteAll()
        fillManager.onDestroy()
    }

    private fun setup(symbolManager: SymbolManager, style: Style) {
        symbolManager.addClickListener(mapClickListener)

        // With overlap allowed and placement ignored, every icon is drawn even when icons collide.
        // Viewport alignment keeps icons upright on screen when the map rotates.
        symbolManager.iconAllowOverlap = true
        symbolManager.iconIgnorePlacement = true
        symbolManager.iconRotationAlignment = ICON_ROTATION_ALIGNMENT_VIEWPORT

        symbolManager.addClickListener(annotationClickHandler)

        // Restores a selection marker that was requested while no handler existed.
        selectionMarkerHandler = SelectionMarkerHandler(context, style, symbolManager).apply {
            selectionMarkerLocation?.also { addSelectionMarker(it) }
        }

        savedPlaceAnnotationHandler = SavedPlaceAnnotationHandler(
            style,
            clickActions,
            symbolManager,
            context.contentResolver,
            context.resources
        )

        searchPlaceAnnotationHandler = SearchPlaceAnnotationHandler(
            mapboxMap,
            style,
            clickActions,
            symbolManager,
            context.contentResolver,
            context.resources,
            annotationActions
        )
    }

    /**
     * The handlers are dropped before the manager they were given is destroyed. deleteAll removes
     * the symbols before onDestroy releases the manager.
     */
    private fun teardown(symbolManager: SymbolManager) {
        searchPlaceAnnotationHandler = null
        savedPlaceAnnotationHandler = null
        selectionMarkerHandler = null
        symbolManager.removeClickListener(annotationClickHandler)
        symbolManager.removeClickListener(mapClickListener)
        symbolManager.deleteAll()
        symbolManager.onDestroy()
    }

    override fun onSymbolClicked(symbol: Symbol) {
        // search results take precedence over saved places
        if (searchPlaceAnnotationHandler?.onSymbolClicked(symbol) != true) {
            // Reached when there is no search handler, or when it returns false or null for this
            // symbol.
            savedPlaceAnnotationHandler?.onSymbolClicked(symbol)
        }
    }

    override suspend fun startAnnotationProcessing() {
        // The scope reuses the caller's context, so both launched coroutines are children of the
        // caller's job. They run concurrently, are cancelled with the caller, and keep the caller
        // from completing while they run.
        CoroutineScope(coroutineContext).apply {
            launch {
                savedPlaceAnnotationHandler?.start()
            }
            launch(block = SearchPlaceAnnotationProcessing(this@DefaultAnnotationHandler))
        }
    }

    override fun displaySearchResultAnnotations(
        mapId: Int?,
        annotations: Collection<PlaceAnnotation>,
        moveCamera: Boolean
    ) {
        // On a conflated channel this does not wait. The new invocation replaces any one not yet
        // processed.
        searchPlaceAnnotationChannel.trySendBlocking(SearchPlaceAnnotationInvocation(mapId, annotations, moveCamera))
    }

    override fun clearSearchResultAnnotations() {
        // Sends an invocation built from the constructor's defaults in place of any pending one.
        searchPlaceAnnotationChannel.trySendBlocking(SearchPlaceAnnotationInvocation())
    }

    /**
     * Null until the first display or clear call. After that, it is the last invocation sent, even
     * if it has already been processed.
     */
    override val searchResultInvocation: SearchPlaceAnnotationInvocation?
        get() = searchPlaceAnnotationChannel.valueOrNull
}
