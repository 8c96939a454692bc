/*
 * Declares a style-aware location component with a settable, toggleable lock mode, plus callbacks
 * for lock changes, out-of-bounds locations and staleness.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.location.Location

interface LocationComponentHandler: StyleChangeAware {
    interface LocationActions {
        fun locationLockModeChanged(locationLockMode: LocationLockMode)
        fun locationOutOfBounds(location: Location)
        fun locationStale(stale: Boolean)
    }
    val locationStale: Boolean
    var locationLockMode: LocationLockMode
    fun toggleLocationLock():LocationLockMode
}
