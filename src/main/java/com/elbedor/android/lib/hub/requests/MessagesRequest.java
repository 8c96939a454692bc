/*
 * Lists messages from the STORY service at messages, filtered by query parameters. Two
 * constructors build the parameters from a tag id and one or more languages; the third continues
 * from a previous MessagesResponse with its next-page parameters. getGetParams merges these with
 * anything the base class supplies.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.responses.MessagesResponse;

import java.util.HashMap;
import java.util.Map;

public class MessagesRequest extends ElbedorHubRequest<MessagesResponse> {

    /**
     * Query parameters owned by this request; tagId is stored as a string.
     */
    private Map<String,Object> getParams;

    public MessagesRequest(long itemId, String lang, Response.Listener<MessagesResponse>
            listener, Response.ErrorListener errorListener) {

        super(ElbedorHub.Service.STORY, Method.GET, "messages", MessagesResponse.class, listener,
                errorListener, false, false, false);

        getParams = new HashMap<String, Object>();
        getParams.put("tagId", String.valueOf(itemId));
        getParams.put("lang", lang);
    }

    public MessagesRequest(long itemId, String[] langs, Response.Listener<MessagesResponse>
            listener, Response.ErrorListener errorListener) {

        super(ElbedorHub.Service.STORY, Method.GET, "messages", MessagesResponse.class, listener,
                errorListener, false, false, false);

        getParams = new HashMap<String, Object>();
        getParams.put("tagId", String.valueOf(itemId));
        // Several languages become one lang value through StringHelper.implode with a comma
        // separator.
        getParams.put("lang", StringHelper.implode(langs, ","));
    }

    public MessagesRequest(MessagesResponse prevResponse, Response.Listener<MessagesResponse>
            listener, Response.ErrorListener errorListener) {

        super(ElbedorHub.Service.STORY, Method.GET, "messages", MessagesResponse.class, listener,
                errorListener, false, false, false);

        // Base paging is switched off because the next page comes explicitly from prevResponse.
        setHandlePagingInternally(false);
        getParams = prevResponse.getNextPageGetParams();
    }

    @Override
    protected Map<String, Object> getGetParams() {
        Map<String, Object> params = super.getGetParams();

        if(params != null) {
            // Own entries are added last, so they replace base entries with the same key; if the
            // base returns null, this request's map is returned itself.
            if(getParams != null)
                params.putAll(getParams);

            return params;
        }else {
            return getParams;
        }
    }
}
