/*
 * POSTs the Google Play advertising ID token to device/set, where the exposed googlePlayAdIdToken
 * field is the body property of that name, and expects an EmptyHubResponse.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

public class GoogleAdIdRequest extends ElbedorHubRequest<EmptyHubResponse> {

    @Expose
    private String googlePlayAdIdToken;

    public GoogleAdIdRequest(String googlePlayAdIdToken, Response.Listener<EmptyHubResponse> listener,
                             Response.ErrorListener errorListener) {
        super(Method.POST, "device/set", EmptyHubResponse.class, listener, errorListener);
        this.googlePlayAdIdToken = googlePlayAdIdToken;
    }


}
