/*
 * Builds a GET to user/userpins parsed as PrivatePlacesResponse; TimestampRequest turns a non-null
 * since date into a sinceTimestamp query parameter in whole seconds.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.PrivatePlacesResponse;

import java.util.Date;

public class SyncPrivatePlacesRequest
        extends TimestampRequest<PrivatePlacesResponse> {

    public SyncPrivatePlacesRequest(Date sinceTimestamp, Response.Listener<PrivatePlacesResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "user/userpins", sinceTimestamp, PrivatePlacesResponse.class, listener, errorListener);
    }
}
