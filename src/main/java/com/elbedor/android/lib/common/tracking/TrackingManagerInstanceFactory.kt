package com.elbedor.android.lib.common.tracking

/**
 * Creates the TrackingManager instance.
 */
internal object TrackingManagerInstanceFactory : () -> TrackingManager {
    override fun invoke() = TrackingManager()
}
