/*
 * Wires up map clicks while the map style is set up. The given listener receives taps and long
 * presses, and a second tap listener clears the selection marker and the place info. teardown
 * removes all three registrations.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import androidx.annotation.UiThread
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

class DefaultMapClickHandler(
        private val mapboxMap: MapboxMap,
        private val clickListener: MapClickListener,
        private val clickActions: MapClickListener.Actions,
) : MapClickHandler {
    /**
     * Returns true, which marks the tap as handled. It is added after clickListener, so
     * clickListener receives each tap first.
     */
    private val dismissListener = MapboxMap.OnMapClickListener {
        clickActions.removeSelectionMarker()
        clickActions.hidePlaceInfo()
        true
    }

    @UiThread
    override fun setup(style: Style) {
        mapboxMap.addOnMapClickListener(clickListener)
        mapboxMap.addOnMapLongClickListener(clickListener)
        mapboxMap.addOnMapClickListener(dismissListener)
    }

    @UiThread
    override fun teardown() {
        mapboxMap.removeOnMapClickListener(dismissListener)
        mapboxMap.removeOnMapClickListener(clickListener)
        mapboxMap.removeOnMapLongClickListener(clickListener)
    }
}
