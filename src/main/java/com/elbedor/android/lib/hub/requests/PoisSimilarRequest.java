/*
 * GETs similar POIs from pois/<id>/similar (id 12 gives pois/12/similar), with a 60000 ms response
 * delay and all three flags false.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.PoisSimilarResponse;

public class PoisSimilarRequest extends ElbedorHubRequest<PoisSimilarResponse> {

    public PoisSimilarRequest(long itemId, Response.Listener<PoisSimilarResponse>
            listener, Response.ErrorListener errorListener) {

        super(Method.GET, "pois/" + itemId + "/similar", PoisSimilarResponse.class, listener, errorListener, 60000,
                false, false, false);
    }

}
