package com.elbedor.android.lib.ui.helpers.mapbox

import kotlinx.coroutines.flow.FlowCollector

/***
 * Collector to handle a @MapSuggestion
 */
class MapSuggestionCollector(private val updater: MapSuggestionUpdater) : FlowCollector<MapSuggestion> {
    override suspend fun emit(value: MapSuggestion) {
        if (value.nearbyAvailableMaps.isEmpty() && value.nearbyDownloadedMaps.isEmpty()) updater.helper.actions.mapSuggestionUnavailable()
        else updater.helper.actions.mapSuggestionAvailable(value)
    }
}
