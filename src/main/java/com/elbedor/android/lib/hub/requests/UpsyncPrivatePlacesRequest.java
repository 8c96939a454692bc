/*
 * POSTs private pins to "user/userpins". The collection is sent as the JSON field "userPins", and
 * the reply is parsed as PrivatePlacesResponse using the base class defaults.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.hub.responses.PrivatePlacesResponse;

import java.util.Collection;

public class UpsyncPrivatePlacesRequest extends ElbedorHubRequest<PrivatePlacesResponse> {

	/**
	 * Serialized as "userPins", which differs from the Java field name.
	 */
	@Expose
	@SerializedName("userPins")
	private Collection<HubPlace> privatePins;
	
	public UpsyncPrivatePlacesRequest(Collection<HubPlace> privatePins, Response.Listener<PrivatePlacesResponse> listener, Response.ErrorListener errorListener) {
		super(Method.POST, "user/userpins", PrivatePlacesResponse.class, listener, errorListener);
		this.privatePins = privatePins;
	}
}
