package com.elbedor.android.lib.ui.helpers.mapbox

import com.google.gson.annotations.SerializedName

/**
 * Parsed by Gson. Null fields mean not configured, and the nullable-receiver extension properties
 * supply the defaults.
 */
data class LayerSpecificSettings(
    /**
     * The layer these settings apply to.
     */
    @SerializedName("source-layer")
    val layerId: String,

    /**
     * A factor for the radius, if configured.
     */
    @SerializedName("radius-factor")
    val radiusFactor: Double?,

    /**
     * Whether names have to match exactly, if configured.
     */
    @SerializedName("exact-name-match")
    val exactNameMatch: Boolean?,

    /**
     * The category tags, if configured.
     */
    @SerializedName("category-tags")
    val categoryIds: List<String>?,
)
