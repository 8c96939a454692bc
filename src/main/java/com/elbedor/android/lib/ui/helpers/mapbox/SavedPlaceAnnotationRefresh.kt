/*
 * Each upstream signal calls the state's refresh with this flow's collector, so refresh can emit
 * Change values downstream.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow

internal fun Flow<Unit>.refreshState(
    state: SavedPlaceAnnotationState
): Flow<SavedPlaceAnnotationState.Change> = flow {
    collect {
        state.refresh(this)
    }
}
