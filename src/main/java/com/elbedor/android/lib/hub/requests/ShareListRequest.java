/*
 * GETs lists/<id>/share for one list (id 3 gives lists/3/share) and parses the reply as a
 * ShareListResponse.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.ShareListResponse;

public class ShareListRequest extends ElbedorHubRequest<ShareListResponse> {

    public ShareListRequest(long listId, Response.Listener<ShareListResponse> listener,
                            Response.ErrorListener errorListener) {
        super(Method.GET, "lists/"+listId+"/share", ShareListResponse.class, listener,
                errorListener);
    }

}
