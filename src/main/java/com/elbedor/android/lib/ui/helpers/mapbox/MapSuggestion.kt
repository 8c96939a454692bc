/*
 * Holds nearby available and downloaded maps with a bounding box and a flag for preferring
 * available maps.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import com.elbedor.android.lib.maps.model.AvailableMap
import com.elbedor.android.lib.maps.model.BoundingBox
import com.elbedor.android.lib.maps.model.DownloadedMap

data class MapSuggestion(
    val nearbyAvailableMaps: List<AvailableMap>,
    val nearbyDownloadedMaps: List<DownloadedMap>,
    val shouldPreferAvailableMaps: Boolean,
    val boundingBox: BoundingBox
) {
    /**
     * Rebuilt from nearbyAvailableMaps on every read, keeping their order and any duplicate ids;
     * empty when that list is empty.
     */
    val nearbyAvailableMapIds: List<Int>
        get() = nearbyAvailableMaps.map { it.mapId }
}
