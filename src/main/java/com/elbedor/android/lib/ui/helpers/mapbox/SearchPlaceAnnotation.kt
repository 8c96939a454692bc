/*
 * Pairs a place annotation with the nullable map id passed on when its place is loaded.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import com.elbedor.android.lib.hub.entities.PlaceAnnotation

data class SearchPlaceAnnotation(val mapId: Int?, val annotation: PlaceAnnotation)
