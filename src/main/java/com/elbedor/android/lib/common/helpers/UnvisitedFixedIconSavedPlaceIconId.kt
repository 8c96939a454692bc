/*
 * Unvisited identity with a caller-chosen icon and a required color; it never has a category
 * drawable.
 */
package com.elbedor.android.lib.common.helpers

import com.elbedor.android.lib.hub.entities.HubList

internal data class UnvisitedFixedIconSavedPlaceIconId(
        override val icon: HubList.HubListIcon,
        override val color: Int,
) : UnvisitedSavedPlaceIconId {
    override val categoryDrawableId: Int?
        get() = null
}
