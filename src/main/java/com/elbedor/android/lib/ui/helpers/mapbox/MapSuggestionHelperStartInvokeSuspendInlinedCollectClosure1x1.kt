package com.elbedor.android.lib.ui.helpers.mapbox

import kotlinx.coroutines.flow.FlowCollector

/***
 * Collector to handle a @MapSuggestion
 */
class MapSuggestionHelperStartInvokeSuspendInlinedCollectClosure1x1(private val closure: MapSuggestionHelperStartClosure) : FlowCollector<MapSuggestion> {
    override suspend fun emit(value: MapSuggestion) {
        if (value.nearbyAvailableMaps.isEmpty() && value.nearbyDownloadedMaps.isEmpty()) closure.helper.actions.mapSuggestionUnavailable()
        else closure.helper.actions.mapSuggestionAvailable(value)
    }
}
