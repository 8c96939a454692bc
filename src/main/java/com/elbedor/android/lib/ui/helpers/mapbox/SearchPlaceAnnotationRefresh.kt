package com.elbedor.android.lib.ui.helpers.mapbox

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transform

internal fun Flow<SearchPlaceAnnotationInvocation>.refreshState(
    state: SearchPlaceAnnotationState,
): Flow<SearchPlaceAnnotationState.Change> = transform {
    with(state) { refresh(invocation = it) }
}
