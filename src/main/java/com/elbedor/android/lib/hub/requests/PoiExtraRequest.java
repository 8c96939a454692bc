/*
 * GETs extra POI data from pois/<id>/extra (id 12 gives pois/12/extra), with a 60000 ms response
 * delay and all three flags false.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.PoiExtraResponse;

public class PoiExtraRequest extends ElbedorHubRequest<PoiExtraResponse> {

    public PoiExtraRequest(long itemId, Response.Listener<PoiExtraResponse>
            listener, Response.ErrorListener errorListener) {

        super(Method.GET, "pois/" + itemId + "/extra", PoiExtraResponse.class, listener, errorListener, 60000,
                false, false, false);
    }

}
