/*
 * Persists a LocationLockMode in a nullable Bundle as its ordinal; a null bundle reads as the
 * default, and a null bundle or value writes nothing.
 */
@file:JvmName("LocationLockModeKt")

package com.elbedor.android.lib.ui.helpers.mapbox

import android.os.Bundle

fun Bundle?.getLocationLockMode(key:String, default: LocationLockMode):LocationLockMode {
    return this?.let {
        LocationLockMode.fromOrdinal(it.getInt(key, default.ordinal))
    } ?: default
}

fun Bundle?.setLocationLockMode(key: String, value: LocationLockMode?) {
    this?.let {
        value?.let { lockMode ->
            it.putInt(key, lockMode.ordinal)
        }
    }
}
