/*
 * Sends a POST to the relative path user/usermapobjs carrying a collection of user places, and
 * hands the reply, parsed as a UserPlacesResponse, to the Volley success or error listener.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.hub.responses.UserPlacesResponse;
import com.elbedor.android.lib.poi.entities.UserPlace;

import java.util.Collection;

public class UpsyncUserPlacesRequest extends ElbedorHubRequest<UserPlacesResponse> {

    /**
     * Sent under the JSON key userMapobjs rather than under the field name.
     */
    @Expose
    @SerializedName("userMapobjs")
    private Collection<UserPlace> userPlaces;

    public UpsyncUserPlacesRequest(Collection<UserPlace> userPlaces, Response.Listener<UserPlacesResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "user/usermapobjs", UserPlacesResponse.class, listener, errorListener);
        this.userPlaces = userPlaces;
    }
}
