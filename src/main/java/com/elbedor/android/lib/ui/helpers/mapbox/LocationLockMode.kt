/*
 * Location lock states; fromOrdinal indexes values(), so the constants must keep their order.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

enum class LocationLockMode {
    LOCATION_LOCK_OFF,
    LOCATION_LOCK_LOCATION,
    LOCATION_LOCK_ROTATION;

    companion object {
        @JvmStatic
        fun fromOrdinal(ordinal:Int) = values()[ordinal]

    }
}
