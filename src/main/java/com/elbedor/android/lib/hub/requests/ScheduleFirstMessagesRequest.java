/*
 * GETs user/getfirstmessages through the five-argument base constructor; the reply is an
 * EmptyHubResponse, so only success or failure reaches the listeners.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

public class ScheduleFirstMessagesRequest extends ElbedorHubRequest<EmptyHubResponse> {

    public ScheduleFirstMessagesRequest(Response.Listener<EmptyHubResponse> listener,
                             Response.ErrorListener errorListener) {
        super(Method.GET, "user/getfirstmessages", EmptyHubResponse.class, listener, errorListener);
    }
}
