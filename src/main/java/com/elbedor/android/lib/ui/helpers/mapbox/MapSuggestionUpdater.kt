/*
 * Runs as a suspend function on a given scope: the helper's bounding boxes are debounced on the
 * main dispatcher, then passed through MapSuggestionFlow on the default dispatcher and collected
 * by MapSuggestionCollector.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn

/**
 * Maps debounced bounding boxes to suggestions off the main thread and collects them.
 */
@OptIn(FlowPreview::class)
class MapSuggestionUpdater(
    internal val helper: MapSuggestionHelper,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A box is emitted only once 500 ms pass without a newer one.
        val debouncedBoundingBoxes = helper.boundingBoxes.debounce(500)
            .flowOn(Dispatchers.Main)
        MapSuggestionFlow(debouncedBoundingBoxes, this)
            .flowOn(Dispatchers.Default)
            .collect(MapSuggestionCollector(this))
    }
}
