/*
 * Contract for components that attach to a map style and later detach.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import com.mapbox.mapboxsdk.maps.Style

interface StyleChangeAware {
    fun setup(style: Style)
    fun teardown()
}
