/*
 * Bundles place annotations, an optional map id and a mutable camera-move flag.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import com.elbedor.android.lib.hub.entities.PlaceAnnotation

data class SearchPlaceAnnotationInvocation(
    val mapId: Int? = null,
    val annotations: Collection<PlaceAnnotation> = emptyList(),
    var moveCamera: Boolean = false,
)
