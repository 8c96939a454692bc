package com.elbedor.android.lib.tour.gyg.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.tour.gyg.responses.GyGToursReponse;

import java.util.HashMap;
import java.util.Map;

/**
 * The tours of a GetYourGuide location: <code>GET tours?location=&lt;id&gt;</code>
 */
public class GyGToursForLocationRequest extends GetYourGuideRequest<GyGToursForLocationRequest, GyGToursReponse> {

    private final long locationId;

    public GyGToursForLocationRequest(long locationId, Response.Listener<GyGToursReponse> listener, Response.ErrorListener errorListener) {
        super("tours", GyGToursReponse.class, listener, errorListener);
        this.locationId = locationId;
    }

    @Override
    protected GyGToursForLocationRequest copy(Response.Listener<GyGToursReponse> listener, Response.ErrorListener errorListener) {
        return new GyGToursForLocationRequest(locationId, listener, errorListener);
    }

    @Override
    protected Map<String, Object> getRequestParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("location", locationId);
        return params;
    }
}
