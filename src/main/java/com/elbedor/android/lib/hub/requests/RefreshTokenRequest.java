/*
 * Exchanges a stored refresh token for new tokens at auth/refresh. It replaces the usual
 * Authorization header with the refresh token. On certain error codes it logs the user out,
 * requests a sync and returns false instead of deferring to the base retry handling.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.elbedor.android.lib.hub.entities.HubError;
import com.elbedor.android.lib.hub.responses.TokenResponse;

import java.util.Collection;
import java.util.Map;

public class RefreshTokenRequest extends AuthRequest {

    private String refreshToken;

    public RefreshTokenRequest(String refreshToken, Response.Listener<TokenResponse> listener,
                               Response.ErrorListener errorListener) {
        super(Method.GET, "auth/refresh", listener, errorListener, true, true, true);
        this.refreshToken = refreshToken;
    }

    @Override
    protected void addAuthorizationHeader(Map<String, String> headers) throws AuthFailureError {
        // The header value is Refresh followed by the token, so token abc gives Refresh abc.
        headers.put("Authorization", String.format("Refresh %1$s", refreshToken));
    }

    @Override
    protected boolean onAuthorizationTokenRetry(TokenResponse response) {
        Collection<HubError> errors = response != null ? response.getErrors() : null;

        // Codes 102, 105 and 106 each trigger the logout; a null response, a null error list or
        // any other code falls through to the base handling.
        if (errors != null) {
            for (HubError error : errors) {
                if (error != null && ("102".equals(error.getCode()) ||
                        "106".equals(error.getCode()) || "105".equals(error.getCode()))) {
                    hub.logout(false);
                    hub.requestSync("post_force_logout");
                    return false;
                }
            }
        }

        return super.onAuthorizationTokenRetry(response);
    }
}
