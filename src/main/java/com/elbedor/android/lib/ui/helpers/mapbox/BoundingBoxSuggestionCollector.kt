package com.elbedor.android.lib.ui.helpers.mapbox

import com.elbedor.android.lib.maps.model.BoundingBox

import kotlinx.coroutines.flow.FlowCollector

/**
 * Given a downstream @FlowCollector and a @MapSuggestionHelper that can calculate a @MapSuggestion,
 * this collector will catch all boundingBox entities collected by it and return a corresponding @MapSuggestion
 * via the downstream collector.
 */
class BoundingBoxSuggestionCollector(
        private val downstream: FlowCollector<MapSuggestion>,
        private val helper: MapSuggestionHelper
) : FlowCollector<BoundingBox> {
    /**
     * Each bounding box is mapped to exactly one suggestion and emitted downstream in the order
     * received, suspending until downstream accepts it.
     */
    override suspend fun emit(value: BoundingBox) {
        downstream.emit(helper.calculateSuggestion(value))
    }
}
