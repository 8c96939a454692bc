/*
 * Builds a GET to user/tag parsed as UserTagsResponse; a null since date sends no sinceTimestamp,
 * and otherwise TimestampRequest sends it in whole seconds.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.UserTagsResponse;

import java.util.Date;

public class SyncUserTagsRequest
        extends TimestampRequest<UserTagsResponse> {

    public SyncUserTagsRequest(Date sinceTimestamp, Response.Listener<UserTagsResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "user/tag", sinceTimestamp, UserTagsResponse.class, listener, errorListener);
    }
}
