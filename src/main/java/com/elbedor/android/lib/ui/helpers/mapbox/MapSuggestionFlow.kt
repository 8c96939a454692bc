package com.elbedor.android.lib.ui.helpers.mapbox

import com.elbedor.android.lib.maps.model.BoundingBox

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Given a proper @Flow of @BoundingBox, returns a @Flow of corresponding @MapSuggestion
 */
class MapSuggestionFlow(private val source: Flow<BoundingBox>, private val updater: MapSuggestionUpdater) : Flow<MapSuggestion> {
    override suspend fun collect(collector: FlowCollector<MapSuggestion>) {
        source.collect(BoundingBoxSuggestionCollector(collector, updater.helper))
    }
}
