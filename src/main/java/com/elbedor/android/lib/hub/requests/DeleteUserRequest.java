/*
 * Requests deletion of the current user with a GET to user/delete and expects an EmptyHubResponse
 * with no data.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

public class DeleteUserRequest extends ElbedorHubRequest<EmptyHubResponse> {

    public DeleteUserRequest(Response.Listener<EmptyHubResponse> listener,
                             Response.ErrorListener errorListener) {
        super(Method.GET, "user/delete", EmptyHubResponse.class, listener, errorListener);
    }
}
