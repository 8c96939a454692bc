/*
 * Signs in by POSTing flattened credentials to auth/signin, with all three flags true and the
 * AuthRequest default response delay.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.TokenResponse;

public class SigninRequest extends AuthRequestWithCredentials {

    public SigninRequest(Credentials credentials, Response.Listener<TokenResponse> listener,
                         Response.ErrorListener errorListener) {
        super(Method.POST, "auth/signin", credentials, listener, errorListener, true, true, true);
    }
}
