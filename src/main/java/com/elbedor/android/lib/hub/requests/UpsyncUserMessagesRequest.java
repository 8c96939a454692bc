/*
 * POSTs user messages to "user/messages/update" under the JSON field "messages". The reply is
 * parsed into EmptyHubResponse, so a blank reply body still parses and reaches the listener.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubUserMessage;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

import java.util.Collection;

public class UpsyncUserMessagesRequest extends ElbedorHubRequest<EmptyHubResponse> {

	@Expose
	private Collection<HubUserMessage> messages;
	
	public UpsyncUserMessagesRequest(Collection<HubUserMessage> messages, Response.Listener<EmptyHubResponse> listener, Response.ErrorListener errorListener) {
		super(Method.POST, "user/messages/update", EmptyHubResponse.class, listener, errorListener);
		this.messages = messages;
	}
}
