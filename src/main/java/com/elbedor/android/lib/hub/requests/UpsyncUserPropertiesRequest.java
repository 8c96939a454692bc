/*
 * POSTs a collection of user properties to user/properties; the success listener receives an
 * EmptyHubResponse, which carries only the inherited error and paging fields.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

import java.util.Collection;

public class UpsyncUserPropertiesRequest extends ElbedorHubRequest<EmptyHubResponse> {

    /**
     * Exposed to Gson under its own name, properties.
     */
    @Expose
    private Collection<HubUserProperty> properties;

    public UpsyncUserPropertiesRequest(Collection<HubUserProperty> properties, Response.Listener<EmptyHubResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "user/properties", EmptyHubResponse.class, listener, errorListener);
        this.properties = properties;
    }
}
