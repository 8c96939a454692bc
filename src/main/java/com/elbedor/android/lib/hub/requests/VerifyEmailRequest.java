/*
 * POSTs a verification code to auth/email/verify and expects an empty reply.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

public class VerifyEmailRequest extends ElbedorHubRequest<EmptyHubResponse> {

    @Expose
    private String code;

    public VerifyEmailRequest(String code, Response.Listener<EmptyHubResponse> listener, Response.ErrorListener errorListener) {
        // Unlike the other requests in this package, passes a sixth argument, 60000, which selects
        // a different base constructor overload.
        super(Method.POST, "auth/email/verify", EmptyHubResponse.class, listener, errorListener, 60000);
        this.code = code;
    }
}
