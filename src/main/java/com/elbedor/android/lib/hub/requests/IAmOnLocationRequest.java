/*
 * POSTs the user's current position to user/iamonlocation, either as a lat/lon pair or as a tag
 * id, and expects an empty reply.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

public class IAmOnLocationRequest extends ElbedorHubRequest<EmptyHubResponse> {

    /**
     * Boxed types let the fields of the form not chosen stay null, so one request carries
     * coordinates and the other a tag id.
     */
    @Expose
    private Double lat, lon;
    @Expose
    private Long tagId;

    /**
     * Shared setup; each public constructor sets its own fields after it.
     */
    private IAmOnLocationRequest(Response.Listener<EmptyHubResponse> listener,
                         Response.ErrorListener errorListener) {
        super(Method.POST, "user/iamonlocation", EmptyHubResponse.class, listener, errorListener);
    }

    public IAmOnLocationRequest(double lat, double lon, Response.Listener<EmptyHubResponse> listener,
                         Response.ErrorListener errorListener) {
        this(listener, errorListener);
        this.lat = lat;
        this.lon = lon;
    }

    public IAmOnLocationRequest(long tagId, Response.Listener<EmptyHubResponse> listener, Response.ErrorListener errorListener) {
        this(listener, errorListener);
        this.tagId = tagId;
    }
}
