/*
 * GETs a place from the POI service at mapobj/<id> (id 5 gives mapobj/5) and parses the body
 * directly into a HubPlace instead of a response wrapper.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubPlace;

public class PoiRequestByHubId extends ElbedorHubRequest<HubPlace> {

    public PoiRequestByHubId(long itemId, Response.Listener<HubPlace>
                                 listener, Response.ErrorListener errorListener) {

        super(ElbedorHub.Service.POI, Method.GET, "mapobj/" + itemId, HubPlace.class,
                listener, errorListener, false, false, false);
    }

}
