/*
 * Builds an identity string from the class name, icon and color.
 */
@file:JvmName("SearchPlaceIconIdKt")

package com.elbedor.android.lib.common.helpers

internal fun SearchPlaceIconId.toIdentityString() = "${javaClass.simpleName}-${icon}-${color}"
