/*
 * Throttles a flow by delaying each element until a fixed interval has passed since the previous
 * emission.
 */
@file:JvmName("FlowOperatorsKt")

package com.elbedor.android.lib.ui.helpers.mapbox

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.math.max

internal suspend fun <T> Flow<T>.rateLimit(elementsPerSecond: Long): Flow<T> {
    val iterationMs = 1000L / elementsPerSecond
    var lastCollection = 0L
    return flow {
        collect {
            val currentTimeMillis = System.currentTimeMillis()
            // At 4 per second the interval is 250 ms, so an element arriving 100 ms after the last
            // waits 150 ms.
            with(iterationMs - (currentTimeMillis - lastCollection)) {
                lastCollection = currentTimeMillis + max(this, 0)
                if (this > 0) delay(this)
                emit(it)
            }
        }
    }
}
