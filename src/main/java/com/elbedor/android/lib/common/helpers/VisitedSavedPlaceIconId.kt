/*
 * Visited identity keyed only by its icon; color and category drawable are always null.
 */
package com.elbedor.android.lib.common.helpers

import com.elbedor.android.lib.hub.entities.HubList

internal data class VisitedSavedPlaceIconId(
        override val icon: HubList.HubListIcon,
) :
        SavedPlaceIconId {
    override val categoryDrawableId: Int?
        get() = null
    override val color: Int?
        get() = null
}
