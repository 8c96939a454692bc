/*
 * Creates saved-place icon identities and turns them into comparable strings. The factory picks
 * one of three implementations from the visited flag and the icon. It fails fast when a color or
 * category drawable is missing.
 */
@file:JvmName("SavedPlaceIconIdKt")

package com.elbedor.android.lib.common.helpers

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.elbedor.android.lib.hub.entities.HubList

/**
 * Example: an unvisited fixed icon with color 5 yields
 * "UnvisitedFixedIconSavedPlaceIconId-<icon>-5-null".
 */
internal fun SavedPlaceIconId.toIdentityString(): String =
        "${javaClass.simpleName}-${icon}-${color}-${categoryDrawableId}"

@JvmOverloads
internal fun createSavedPlaceIconId(visited: Boolean, icon: HubList.HubListIcon,
                              @ColorInt color: Int? = null, @DrawableRes categoryDrawableId: Int? = null): SavedPlaceIconId {
    return if (visited) {
        VisitedSavedPlaceIconId(icon)
    } else {
        // A null color throws IllegalArgumentException here, so unvisited ids always carry a
        // color.
        val nonNullColor = requireNotNull(color) { "non-visited place needs a non-null color" }
        if (icon == HubList.HubListIcon.ICON_POI_CAT) {
            val nonNullCategoryDrawableId = requireNotNull(categoryDrawableId) {"ICON_POI_CAT place needs a non-null categoryDrawableId"}
            UnvisitedCategorySavedPlaceIconId(nonNullColor, nonNullCategoryDrawableId)
        } else {
            UnvisitedFixedIconSavedPlaceIconId(icon, nonNullColor)
        }
    }
}
