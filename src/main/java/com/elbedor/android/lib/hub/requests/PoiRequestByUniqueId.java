/*
 * GETs a place from the POI service at poi/<id> and can ask for featured data through an extra
 * query parameter.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubPlace;

import java.util.HashMap;
import java.util.Map;

public class PoiRequestByUniqueId extends ElbedorHubRequest<HubPlace> {

    private boolean requestFeatured;

    public PoiRequestByUniqueId(long itemId, boolean requestFeatured,
                                Response.Listener<HubPlace>
                                 listener, Response.ErrorListener errorListener) {

        super(ElbedorHub.Service.POI, Method.GET, "poi/" + itemId, HubPlace.class,
                listener, errorListener, false, false, false);
        this.requestFeatured = requestFeatured;
    }

    @Override
    protected Map<String, Object> getGetParams() {
        // Extends the base parameters instead of replacing them; a new map is made only when
        // featured data is wanted and the base returns null, so with requestFeatured false the
        // base result, even null, passes through unchanged.
        Map<String, Object> params = super.getGetParams();

        if (requestFeatured) {
            if (params == null)
                params = new HashMap<>();

            params.put("returnFeaturedPoi", "yes");
        }

        return params;
    }


}
