/*
 * Builds a GET to user/properties parsed as UserPropertiesResponse, with TimestampRequest adding
 * sinceTimestamp as Unix seconds whenever the given date is non-null.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.UserPropertiesResponse;

import java.util.Date;

public class SyncUserPropertiesRequest
        extends TimestampRequest<UserPropertiesResponse> {

    public SyncUserPropertiesRequest(Date sinceTimestamp, Response.Listener<UserPropertiesResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "user/properties", sinceTimestamp, UserPropertiesResponse.class, listener, errorListener);
    }
}
