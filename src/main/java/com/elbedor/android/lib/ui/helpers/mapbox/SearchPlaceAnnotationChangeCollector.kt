/*
 * Applies each search annotation change to the map, keeping the handler's annotation-to-symbol map
 * in step with the symbol manager. Add creates a symbol, Remove deletes one, Update reuses the old
 * symbol or creates one if there was none, and Clear deletes them all. The clear-map button is
 * shown when the first symbol is added to an empty map and hidden when the map becomes empty.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import kotlinx.coroutines.flow.FlowCollector

internal class SearchPlaceAnnotationChangeCollector(private val handler: SearchPlaceAnnotationHandler) :
    FlowCollector<SearchPlaceAnnotationState.Change> {
    override suspend fun emit(value: SearchPlaceAnnotationState.Change) {
        when (value) {
            is SearchPlaceAnnotationState.Change.Add -> {
                // Checked before the insert, so the button is shown only for the first symbol
                // added to an empty map.
                if (handler.state.symbols.isEmpty()) handler.annotationActions.showClearMapButton()
                handler.state.symbols[value.annotation] =
                    handler.symbolManager.create(with(handler) { value.annotation.toSymbolOptions() })
            }
            is SearchPlaceAnnotationState.Change.Remove -> {
                // An annotation with no symbol is skipped, but the emptiness check below still
                // runs.
                handler.state.symbols.remove(value.annotation)?.run {
                    handler.symbolManager.delete(this)
                }
                if (handler.state.symbols.isEmpty()) handler.annotationActions.hideClearMapButton()
            }
            is SearchPlaceAnnotationState.Change.Update ->
                handler.state.symbols[value.newAnnotation] =
                    handler.state.symbols.remove(value.oldAnnotation)?.run {
                        // The old annotation's symbol is moved and restyled, then stored under the
                        // new annotation as key.
                        with(handler) { update(value.newAnnotation) }.apply {
                            handler.symbolManager.update(this)
                        }
                    } ?: handler.symbolManager.create(with(handler) { value.newAnnotation.toSymbolOptions() })
            is SearchPlaceAnnotationState.Change.Clear -> {
                // A copied list is deleted before the map is cleared, so the manager still gets
                // every symbol the map held.
                handler.symbolManager.delete(handler.state.symbols.values.toList())
                handler.state.symbols.clear()
                handler.annotationActions.hideClearMapButton()
            }
        }
    }
}
