/*
 * GETs auth/email/reverify to send the verification email again and expects an EmptyHubResponse,
 * passing 60000 to the base constructor as the password requests do.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

public class ResendVerificationEmailRequest extends ElbedorHubRequest<EmptyHubResponse> {

    public ResendVerificationEmailRequest(Response.Listener<EmptyHubResponse> listener,
                                 Response.ErrorListener errorListener) {
        super(Method.GET, "auth/email/reverify", EmptyHubResponse.class, listener, errorListener, 60000);
    }
}
