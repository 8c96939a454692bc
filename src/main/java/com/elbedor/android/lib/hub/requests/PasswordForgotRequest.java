/*
 * POSTs an email to auth/password/forgot through the full base constructor, with a 60000 ms
 * response delay and forceSynchronous, waitForDeviceToken and waitForAppInstallationToken all
 * false.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

public class PasswordForgotRequest extends ElbedorHubRequest<EmptyHubResponse> {

    @Expose
    private String email;

    public PasswordForgotRequest(String email, Response.Listener<EmptyHubResponse> listener,
                                 Response.ErrorListener errorListener) {
        super(Method.POST, "auth/password/forgot", EmptyHubResponse.class, listener, errorListener, 60000, false, false,
                false);
        this.email = email;
    }


}
