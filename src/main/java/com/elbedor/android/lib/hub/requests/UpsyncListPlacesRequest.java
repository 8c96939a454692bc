/*
 * POSTs a collection of list places to "user/listmapobjs". The collection is sent as the JSON
 * field "listMapobjs", and the reply is parsed as ListPlacesResponse using the base class defaults
 * for headers, timeout and paging.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.hub.entities.HubListPlace;
import com.elbedor.android.lib.hub.responses.ListPlacesResponse;

import java.util.Collection;

public class UpsyncListPlacesRequest extends ElbedorHubRequest<ListPlacesResponse> {

	@Expose
	@SerializedName("listMapobjs")
	private Collection<HubListPlace> listPlaces;
	
	public UpsyncListPlacesRequest(Collection<HubListPlace> listPlaces, Response.Listener<ListPlacesResponse> listener, Response.ErrorListener errorListener) {
		super(ElbedorHubRequest.Method.POST, "user/listmapobjs", ListPlacesResponse.class, listener, errorListener);
		this.listPlaces = listPlaces;
	}
}
