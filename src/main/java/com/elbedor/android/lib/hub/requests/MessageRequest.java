/*
 * GETs one message from the STORY service at messages/<id> (id 7 gives messages/7), parsed as a
 * MessageResponse, with all three flags false.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.responses.MessageResponse;

public class MessageRequest extends ElbedorHubRequest<MessageResponse> {

    public MessageRequest(long itemId, Response.Listener<MessageResponse>
            listener, Response.ErrorListener errorListener) {

        super(ElbedorHub.Service.STORY, Method.GET, "messages/" + itemId,
                MessageResponse.class, listener, errorListener, false, false, false);
    }
}
