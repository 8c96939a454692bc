/*
 * Unvisited category identity: the icon is fixed to ICON_POI_CAT, and both color and category
 * drawable are required.
 */
package com.elbedor.android.lib.common.helpers

import com.elbedor.android.lib.hub.entities.HubList

internal data class UnvisitedCategorySavedPlaceIconId(
        override val color: Int,
        override val categoryDrawableId: Int,
) : UnvisitedSavedPlaceIconId {
    override val icon: HubList.HubListIcon
        get() = HubList.HubListIcon.ICON_POI_CAT
}
