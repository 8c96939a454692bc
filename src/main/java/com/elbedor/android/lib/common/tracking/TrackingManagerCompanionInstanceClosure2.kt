package com.elbedor.android.lib.common.tracking

/**
 * Creates the TrackingManager instance.
 */
internal object TrackingManagerCompanionInstanceClosure2 : () -> TrackingManager {
    override fun invoke() = TrackingManager()
}
