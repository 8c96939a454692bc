/*
 * Builds a GET to tag/get parsed as TagsResponse, with the optional sinceTimestamp parameter and
 * false passed for the addAuthHeaders, appPrepended and addGzipHeader flags.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.TagsResponse;

import java.util.Date;

public class SyncTagsRequest
        extends TimestampRequest<TagsResponse> {

    public SyncTagsRequest(Date sinceTimestamp, Response.Listener<TagsResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "tag/get", sinceTimestamp, TagsResponse.class, listener, errorListener, false, false, false);
    }
}
