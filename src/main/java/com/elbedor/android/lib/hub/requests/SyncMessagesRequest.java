/*
 * Builds a GET to user/messages parsed as UserMessagesResponse, inheriting the optional
 * sinceTimestamp parameter and adding exclude=messages to the query parameters.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.UserMessagesResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SyncMessagesRequest
        extends TimestampRequest<UserMessagesResponse> {

    public SyncMessagesRequest(Date sinceTimestamp, Response.Listener<UserMessagesResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "user/messages", sinceTimestamp, UserMessagesResponse.class, listener, errorListener);
    }

    @Override
    protected Map<String, Object> getGetParams() {
        Map<String, Object> params = super.getGetParams();
        // The parent may return null when no since date was set, so a map is created here to carry
        // the exclude flag.
        if (params == null) {
            params = new HashMap<>();
        }

        params.put("exclude", "messages");

        return params;
    }

}
