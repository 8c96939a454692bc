/*
 * POSTs the user's offset from GMT to user/timezone as a single exposed number and expects an
 * empty reply.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

public class UpsyncUserTimezoneRequest extends ElbedorHubRequest<EmptyHubResponse> {

    /**
     * Held as a double, so a fractional value such as 5.5 is sent unchanged.
     */
    @Expose
    private double gmtOffset;

    public UpsyncUserTimezoneRequest(double gmtOffset, Response.Listener<EmptyHubResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "user/timezone", EmptyHubResponse.class, listener, errorListener);
        this.gmtOffset = gmtOffset;
    }
}
