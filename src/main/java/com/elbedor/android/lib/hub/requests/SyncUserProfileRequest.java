/*
 * Builds a GET to user/profile parsed as UserProfileResponse; unlike the timestamp-based sync
 * requests, it takes no since date and adds no query parameters of its own.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.UserProfileResponse;

public class SyncUserProfileRequest
        extends ElbedorHubRequest<UserProfileResponse> {

    public SyncUserProfileRequest(Response.Listener<UserProfileResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "user/profile", UserProfileResponse.class, listener, errorListener);
    }

}
