/*
 * GETs a message's content from message/<id>/content (id 7 gives message/7/content), with all
 * three trailing flags false.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.MessageContentResponse;

public class MessageContentRequest extends ElbedorHubRequest<MessageContentResponse> {

    public MessageContentRequest(long itemId, Response.Listener<MessageContentResponse>
            listener, Response.ErrorListener errorListener) {

        super(Method.GET, "message/" + itemId + "/content",
                MessageContentResponse.class, listener, errorListener, false, false, false);
    }

}
