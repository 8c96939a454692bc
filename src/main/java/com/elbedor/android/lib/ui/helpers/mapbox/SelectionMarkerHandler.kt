/*
 * Keeps at most one selection pin on the map: construction registers its image with the style,
 * adding creates or moves the pin, and removing deletes it.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.Context
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.elbedor.android.lib.R

internal class SelectionMarkerHandler(context: Context, style: Style, private val symbolManager: SymbolManager) {

    companion object {
        private const val ICON_ID_SELECTION_MARKER = "selection_marker"
    }

    /**
     * Null before the first add and after each remove; while set, add moves this symbol instead of
     * creating another.
     */
    private var selectionMarker: Symbol? = null

    init {
        // Throws if the drawable resource resolves to null.
        val selectionMarkerIcon = context.getDrawable(R.drawable.map_icon_pin)!!
        style.addImage(ICON_ID_SELECTION_MARKER, selectionMarkerIcon)
    }

    fun addSelectionMarker(latLng: LatLng) {
        selectionMarker?.let {
            it.latLng = latLng
            symbolManager.update(it)
            return
        }

        // The bottom anchor puts the pin's tip on the point, and the sort key from
        // AnnotationHandler sets its draw order among symbols.
        selectionMarker = symbolManager.create(
            SymbolOptions()
                .withLatLng(latLng)
                .withIconImage(ICON_ID_SELECTION_MARKER)
                .withIconAnchor("bottom")
                .withSymbolSortKey(AnnotationHandler.Z_INDEX_SELECTION_MARKER)
        )
    }

    fun removeSelectionMarker() {
        selectionMarker?.let(symbolManager::delete)
        selectionMarker = null
    }
}
