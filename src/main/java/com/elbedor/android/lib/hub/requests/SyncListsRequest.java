/*
 * Builds a GET to user/lists parsed as ListsResponse, relying on TimestampRequest to append
 * sinceTimestamp in seconds when the date is non-null.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.ListsResponse;

import java.util.Date;

public class SyncListsRequest
        extends TimestampRequest<ListsResponse> {

    public SyncListsRequest(Date sinceTimestamp, Response.Listener<ListsResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "user/lists", sinceTimestamp, ListsResponse.class, listener, errorListener);
    }
}
