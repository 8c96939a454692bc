/*
 * Identity of a saved place's map icon: icon, optional category drawable, optional color.
 */
package com.elbedor.android.lib.common.helpers

import com.elbedor.android.lib.hub.entities.HubList

internal interface SavedPlaceIconId {
    val icon: HubList.HubListIcon
    val categoryDrawableId: Int?
    val color: Int?
}
