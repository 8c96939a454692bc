/*
 * Builds a GET to user/listmapobjs parsed as ListPlacesResponse; TimestampRequest adds the
 * sinceTimestamp query parameter when a non-null date is given.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.ListPlacesResponse;

import java.util.Date;

public class SyncListPlacesRequest
        extends TimestampRequest<ListPlacesResponse> {

    public SyncListPlacesRequest(Date sinceTimestamp, Response.Listener<ListPlacesResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "user/listmapobjs", sinceTimestamp, ListPlacesResponse.class, listener, errorListener);
    }
}
