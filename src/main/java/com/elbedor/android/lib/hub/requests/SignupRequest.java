/*
 * POSTs a name plus flattened credentials to auth/signup, allowing a 5000 ms response delay, with
 * all three flags true.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.responses.TokenResponse;

public class SignupRequest extends AuthRequestWithCredentials {

    @Expose
    private String name;

    public SignupRequest(String name, Credentials credentials,
                         Response.Listener<TokenResponse> listener,
                         Response.ErrorListener errorListener) {
        super(Method.POST, "auth/signup", credentials, listener, errorListener, 5000, true, true, true);
        this.name = name;
    }
}
