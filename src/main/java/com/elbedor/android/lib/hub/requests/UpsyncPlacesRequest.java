/*
 * POSTs places to "pois", sending the collection under the JSON field "pois". The reply is parsed
 * as PlacesResponse, with the base class sending all token headers and paging internally.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.hub.responses.PlacesResponse;

import java.util.Collection;

public class UpsyncPlacesRequest extends ElbedorHubRequest<PlacesResponse> {

	/**
	 * Serialized as "pois" rather than under the Java field name.
	 */
	@Expose
	@SerializedName("pois")
	private Collection<HubPlace> places;
	
	public UpsyncPlacesRequest(Collection<HubPlace> places, Response.Listener<PlacesResponse> listener, Response.ErrorListener errorListener) {
		super(Method.POST, "pois", PlacesResponse.class, listener, errorListener);
		this.places = places;
	}
}
