/*
 * POSTs a collection of user tags to the singular path user/tag and hands the empty reply to the
 * listener.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubUserTag;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

import java.util.Collection;

public class UpsyncUserTagsRequest extends ElbedorHubRequest<EmptyHubResponse> {

    /**
     * Serialized under the key tags; the constructor stores the caller's collection by reference,
     * not a copy.
     */
    @Expose
    private Collection<HubUserTag> tags;

    public UpsyncUserTagsRequest(Collection<HubUserTag> tags, Response.Listener<EmptyHubResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "user/tag", EmptyHubResponse.class, listener, errorListener);
        this.tags = tags;
    }
}
