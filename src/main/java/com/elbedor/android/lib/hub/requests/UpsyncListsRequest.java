/*
 * POSTs a collection of lists to "user/lists". The collection is sent as the JSON field "lists",
 * and the reply is parsed into ListsResponse with the base class defaults.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.responses.ListsResponse;

import java.util.Collection;

public class UpsyncListsRequest extends ElbedorHubRequest<ListsResponse> {

	/**
	 * Serialized under its own field name because no SerializedName is given.
	 */
	@Expose
	private Collection<HubList> lists;
	
	public UpsyncListsRequest(Collection<HubList> lists, Response.Listener<ListsResponse> listener, Response.ErrorListener errorListener) {
		super(Method.POST, "user/lists", ListsResponse.class, listener, errorListener);
		this.lists = lists;
	}
}
