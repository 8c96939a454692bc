/*
 * POSTs a user profile to user/profile and expects an empty hub reply; the request body is built
 * here from the user object rather than from exposed fields.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

public class UpsyncUserProfileRequest extends ElbedorHubRequest<EmptyHubResponse> {

    private HubUser user;

    public UpsyncUserProfileRequest(HubUser user, Response.Listener<EmptyHubResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "user/profile", EmptyHubResponse.class, listener, errorListener);
        this.user = user;
    }

    /**
     * Serializes the whole user with the base class's Gson instance and encodes the text with the
     * platform default charset.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        return getGson().toJson(user).getBytes();
    }
}
