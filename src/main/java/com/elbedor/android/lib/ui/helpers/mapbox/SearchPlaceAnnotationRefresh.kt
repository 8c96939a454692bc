package com.elbedor.android.lib.ui.helpers.mapbox

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transform

internal fun Flow<SearchPlaceAnnotationInvocation>.refreshState(
    state: SearchPlaceAnnotationState,
): Flow<SearchPlaceAnnotationState.Change> = transform {
    // Each incoming value starts a collection of the receiver flow; refreshes run on the values seen there
    this@refreshState.collect {
        with(state) { refresh(invocation = it) }
    }
}
