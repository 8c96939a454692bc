/*
 * Builds a GET to user/usermapobjs parsed as UserPlacesResponse; TimestampRequest turns a non-null
 * since date into a sinceTimestamp query parameter in seconds.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.UserPlacesResponse;

import java.util.Date;

public class SyncUserPlacesRequest
    extends TimestampRequest<UserPlacesResponse> {

    public SyncUserPlacesRequest(Date sinceTimestamp, Response.Listener<UserPlacesResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "user/usermapobjs", sinceTimestamp, UserPlacesResponse.class, listener, errorListener);
    }
}
