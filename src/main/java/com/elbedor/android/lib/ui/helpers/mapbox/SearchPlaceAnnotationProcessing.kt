/*
 * A suspendable function object that, when run in a coroutine, starts the handler's search-place
 * annotation handler on the handler's channel, and does nothing while none is set.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import kotlinx.coroutines.CoroutineScope

internal class SearchPlaceAnnotationProcessing(
        private val handler: DefaultAnnotationHandler,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        handler.searchPlaceAnnotationHandler?.let { actualHandler ->
            actualHandler.start(handler.searchPlaceAnnotationChannel)
        }
    }
}
