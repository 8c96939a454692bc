/*
 * Shows search result annotations on a Mapbox map as symbols and handles taps on them. start reads
 * invocations from a broadcast channel and conflates them, so only the latest pending one is
 * handled. It moves the camera on the main thread when asked, then turns the shared state into
 * changes on a background dispatcher. The changes are rate-limited and passed to the change
 * collector, which uses this class's symbol conversions and symbolManager. Icons are added to the
 * style the first time they are needed and cached per icon id, and a tapped symbol is mapped back
 * to its annotation so its place can be loaded and shown.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.ContentResolver
import android.content.res.Resources

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.elbedor.android.lib.common.helpers.ResourcesHelper
import com.elbedor.android.lib.common.helpers.SearchPlaceIconId
import com.elbedor.android.lib.common.helpers.toIdentityString
import com.elbedor.android.lib.poi.entities.Place
import com.elbedor.android.lib.poi.entities.PlaceFactory

import java.util.concurrent.ExecutionException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach

class SearchPlaceAnnotationHandler(
    private val mapboxMap: MapboxMap,
    private val style: Style,
    private val clickActions: MapClickListener.Actions,
    internal val symbolManager: SymbolManager,
    private val contentResolver: ContentResolver,
    private val resources: Resources,
    internal val annotationActions: AnnotationHandler.Actions
) {
    /**
     * Caches style image names by icon id, so each distinct icon is added to the style only once.
     */
    private val styleIconMapping = mutableMapOf<SearchPlaceIconId, String>()
    /**
     * Maps each annotation to its symbol. The change collector updates this map, and
     * onSymbolClicked uses its inverse to find the annotation for a tapped symbol.
     */
    internal val state = SearchPlaceAnnotationState()

    /**
     * Returns the cached image name. On first use it registers the drawable under the id's
     * identity string and caches that name.
     */
    private fun getIconImage(searchPlaceIconId: SearchPlaceIconId): String =
        styleIconMapping[searchPlaceIconId] ?: searchPlaceIconId.toIdentityString().apply {
            style.addImage(
                this,
                ResourcesHelper.getInstance().getSearchPlaceDrawable(
                    resources,
                    searchPlaceIconId
                )
            )
            styleIconMapping[searchPlaceIconId] = this
        }

    /**
     * Built from the primary category's color and icon drawable resources. Both callers check that
     * the category is non-null first.
     */
    private fun SearchPlaceAnnotation.toSearchPlaceIconId(): SearchPlaceIconId =
        SearchPlaceIconId(
            annotation.placePrimaryCategory.colorResourceId,
            annotation.placePrimaryCategory.placeCategoryIconDrawableResourceId
        )

    /**
     * Every search symbol gets sort key 1. An icon is set only when the annotation has a primary
     * category, so the symbol has no icon image otherwise.
     */
    internal fun SearchPlaceAnnotation.toSymbolOptions(): SymbolOptions =
        SymbolOptions().withLatLng(annotation.placeLocation.latLng).withSymbolSortKey(1f).let {
            if (annotation.placePrimaryCategory != null) it.withIconImage(getIconImage(
                toSearchPlaceIconId()
            )) else it
        }

    /**
     * Changes the symbol in place and returns it, so the caller must still pass it to
     * symbolManager.update. The icon becomes null when the new annotation has no primary category.
     */
    internal fun Symbol.update(annotation: SearchPlaceAnnotation) : Symbol =
        apply {
            latLng = annotation.annotation.placeLocation.latLng
            iconImage = if (annotation.annotation.placePrimaryCategory != null) getIconImage(annotation.toSearchPlaceIconId()) else null
        }

    /**
     * Suspends for as long as the channel's flow keeps emitting and the collection is not
     * cancelled.
     */
    suspend fun start(channel: BroadcastChannel<SearchPlaceAnnotationInvocation>) =
        channel.asFlow()
            .conflate()
            .onEach {
                if (it.moveCamera) {
                    // With zero annotations the camera stays put. With one, the camera centers on
                    // it. With more, the camera fits their bounds with 40 padding. Each move eases
                    // over 2000 ms.
                    when (it.annotations.size) {
                        0 -> {
                        }
                        1 -> mapboxMap.easeCamera(
                            CameraUpdateFactory.newLatLng(
                                it.annotations.first().placeLocation.latLng
                            ),
                            2000
                        )
                        else -> mapboxMap.easeCamera(
                            CameraUpdateFactory.newLatLngBounds(
                                LatLngBounds.Builder().includes(
                                    it.annotations.map {
                                        it.placeLocation.latLng
                                    }
                                ).build(), 40
                            ),
                            2000
                        )
                    }
                    // Cleared on the invocation object itself, so if that object is seen again the
                    // camera does not move a second time.
                    it.moveCamera = false
                }
            }
            .flowOn(Dispatchers.Main)
            .refreshState(state)
            .flowOn(Dispatchers.Default)
            .rateLimit(100)
            .collect(
                SearchPlaceAnnotationChangeCollector(
                    handler = this
                )
            )

    /**
     * Returns true, marking the click as handled, only when the symbol belongs to a search
     * annotation. Once the place loads through the listener, it gets a selection marker and its
     * info is shown.
     */
    fun onSymbolClicked(symbol: Symbol): Boolean =
        state.symbols.inverse()[symbol]?.run {
            annotation.loadPlace(mapId, contentResolver, object : PlaceFactory.PlaceLoadedListener {
                override fun placeLoaded(place: Place) {
                    clickActions.addSelectionMarker(place.location.latLng)
                    clickActions.showPlaceInfo(place)
                }
                override fun placeLoadFailed(error: ExecutionException) {
                    // Load failures are silently ignored.
                }
            })
            true
        } ?: false
}
