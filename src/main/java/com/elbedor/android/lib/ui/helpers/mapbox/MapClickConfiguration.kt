package com.elbedor.android.lib.ui.helpers.mapbox

import com.google.gson.annotations.SerializedName

/**
 * Read with Gson from tappable_layers.json. Property names map to the JSON keys through
 * SerializedName.
 */
data class MapClickConfiguration(
    /**
     * A list of layer IDs that are tappable as declared in the Mapbox style.
     */
    @SerializedName("layerIDs")
    val layerIds: List<String>,

    /**
     * A list of layer specific settings.
     */
    @SerializedName("sourceLayers")
    val layerSpecificSettings: List<LayerSpecificSettings>,
)
