/*
 * Value pairing a color with an icon resource for search places.
 */
package com.elbedor.android.lib.common.helpers

internal data class SearchPlaceIconId(val color: Int, val icon: Int)
