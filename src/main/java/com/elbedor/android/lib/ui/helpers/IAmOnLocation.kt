/*
 * Reports the device's location to the hub. It sends the destination tag of the closest available
 * map when one exists, and raw coordinates otherwise. A successful tag request stores the tag id,
 * so later calls for the same tag send nothing. Any success triggers a hub sync and a tracking
 * event; an error is only logged and tracked.
 */
package com.elbedor.android.lib.ui.helpers

import android.content.Context
import android.location.Location
import com.android.volley.Response
import com.elbedor.android.lib.Logger
import com.elbedor.android.lib.common.helpers.PreferenceHelper
import com.elbedor.android.lib.common.tracking.TrackingManager
import com.elbedor.android.lib.hub.ElbedorHub
import com.elbedor.android.lib.hub.entities.HubTag
import com.elbedor.android.lib.hub.requests.IAmOnLocationRequest
import com.elbedor.android.lib.hub.responses.EmptyHubResponse
import com.elbedor.android.lib.maps.MapManager
import com.elbedor.android.lib.maps.model.BoundingBox
import com.elbedor.android.lib.poi.GeoPoint

fun doIAmOnLocationRequest(context: Context, location: Location) {
    val hub = ElbedorHub.getInstance(context)
    val prefs = PreferenceHelper.getInstance(context)
    val point = GeoPoint(location)
    // Both corners are the same point, so the box is just the location itself.
    val bbox = BoundingBox(point, point)
    var closestAvailableMap = MapManager.getInstance().getAvailableMapClosestTo(null, bbox)
    var tag: HubTag? = null
    if (closestAvailableMap != null) {
        tag = HubTag.queryDestinationTagByMapId(context.contentResolver, closestAvailableMap.mapId)
    }
    // A val copy of tag, captured by the success listener, which needs it to record the tag id.
    val destinationTag = tag
    val imOnLocationListener: Response.Listener<EmptyHubResponse> = Response.Listener<EmptyHubResponse> { response ->
        Logger.v("IAmOnLocationRequest.onResponse : $response")
        hub.requestSync("im_on_location_mapactivity")
        TrackingManager.instance.tagEvent("Geofence_message_request", "success_state", "YES")
        if (destinationTag != null) {
            // The id is stored only on success, so a failed request for the same tag is sent again
            // next time.
            prefs.lastIAmOnLocationTagId = destinationTag.id
        }
    }
    val imOnLocationErrorListener: Response.ErrorListener = Response.ErrorListener { error ->
        Logger.v("IAmOnLocationRequest.onErrorResponse", error.message)
        TrackingManager.instance.tagEvent("Geofence_message_request", "success_state", "NO")
    }

    if (tag != null) {
        // send request only if we are in a different zone as last request
        val destinationTagId = tag.id
        // A tag without an id always sends; a tag id equal to the last stored one is skipped.
        if (destinationTagId == null || destinationTagId != prefs.lastIAmOnLocationTagId) {
            hub.query(IAmOnLocationRequest(tag.id,
                imOnLocationListener,
                imOnLocationErrorListener))
        }
    } else {
        // Coordinate requests are never deduplicated and leave lastIAmOnLocationTagId unchanged,
        // because destinationTag is null here.
        hub.query(IAmOnLocationRequest(location.latitude,
            location.longitude,
            imOnLocationListener,
            imOnLocationErrorListener))
    }
}
