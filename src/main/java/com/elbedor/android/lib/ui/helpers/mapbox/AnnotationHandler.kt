/*
 * Declares the map annotation contract: search-result markers, a single selection marker and
 * symbol click handling, plus the style-change hooks inherited from StyleChangeAware.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.elbedor.android.lib.hub.entities.PlaceAnnotation

interface AnnotationHandler : StyleChangeAware {

    /**
     * Lets the implementation toggle the host's clear-map button.
     */
    interface Actions {
        fun showClearMapButton()
        fun hideClearMapButton()
    }

    companion object {

        const val SYMBOL_MANAGER_MAX_OPERATIONS_PER_SECOND: Long = 100
        /**
         * The higher value draws on top, so the selection marker is above search places, which are
         * above saved places.
         */
        val Z_INDEX_SELECTION_MARKER: Float = Float.MAX_VALUE
        const val Z_INDEX_SEARCH_PLACES: Float = 1.0f
        const val Z_INDEX_SAVED_PLACES: Float = 0.0f
    }

    /**
     * It is a suspend function, so it must be called from a coroutine.
     */
    suspend fun startAnnotationProcessing()

    val searchResultInvocation: SearchPlaceAnnotationInvocation?

    fun displaySearchResultAnnotations(mapId: Int?, annotations: Collection<PlaceAnnotation>, moveCamera: Boolean)

    fun clearSearchResultAnnotations()

    fun addSelectionMarker(latLng: LatLng)

    fun removeSelectionMarker()

    fun onSymbolClicked(symbol: Symbol)
}
