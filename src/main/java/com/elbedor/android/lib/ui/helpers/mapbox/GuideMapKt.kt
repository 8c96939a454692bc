@file:JvmName("GuideMapKt")

package com.elbedor.android.lib.ui.helpers.mapbox

import com.elbedor.android.lib.ElbedorBuildConfig
import com.elbedor.android.lib.maps.MapManager
import com.elbedor.android.lib.maps.model.AvailableMap

/**
 * Returns the guide map if this is a guide app, null otherwise.
 */
val MapManager.guideMap: AvailableMap?
    get() = if (ElbedorBuildConfig.isGuideApp()) {
        // Lookup uses the bundled map id from build config and may still return null.
        getAvailableMap(ElbedorBuildConfig.getGuideBundledMapId())
    } else {
        null
    }
