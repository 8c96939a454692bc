/*
 * Narrows the shared color to non-null for every unvisited identity.
 */
package com.elbedor.android.lib.common.helpers

internal interface UnvisitedSavedPlaceIconId : SavedPlaceIconId {
    override val color: Int
}
