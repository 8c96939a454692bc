/*
 * Builds a POST to tours/url on the PARTNERURLS service, with the auth, app-prepend and gzip flags
 * all false. It holds a url and a session-data map as Gson-exposed fields.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.responses.TourUrlResponse;

import java.util.Map;

public class TourUrlRequest
        extends ElbedorHubRequest<TourUrlResponse> {

    @Expose private String url;
    /**
     * SerializedName makes Gson write this field under the key sessiondata rather than the field's
     * own name.
     */
    @Expose @SerializedName("sessiondata") private Map<String, Object> sessionData;

    public TourUrlRequest(String url, Map<String, Object> sessionData, Response.Listener<TourUrlResponse> listener, Response.ErrorListener errorListener) {
        super(ElbedorHub.Service.PARTNERURLS, Method.POST, "tours/url", TourUrlResponse.class, listener, errorListener, false, false, false);

        this.url = url;
        this.sessionData = sessionData;
    }

}
