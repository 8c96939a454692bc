package com.elbedor.android.lib.tour.gyg.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.tour.gyg.responses.GyGToursReponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The tours around a point: <code>GET tours?coordinates[]=&lt;lat&gt;&amp;coordinates[]=&lt;lng&gt;&amp;coordinates[]=&lt;radius km&gt;</code>
 */
public class GyGToursRequest extends GetYourGuideRequest<GyGToursRequest, GyGToursReponse> {

    private final GeoPoint center;
    private final float radiusKm;

    public GyGToursRequest(GeoPoint center, float radiusKm, Response.Listener<GyGToursReponse> listener, Response.ErrorListener errorListener) {
        super("tours", GyGToursReponse.class, listener, errorListener);
        this.center = center;
        this.radiusKm = radiusKm;
    }

    @Override
    protected GyGToursRequest copy(Response.Listener<GyGToursReponse> listener, Response.ErrorListener errorListener) {
        return new GyGToursRequest(center, radiusKm, listener, errorListener);
    }

    @Override
    protected Map<String, Object> getRequestParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("coordinates", Arrays.asList(center.getLatitude(), center.getLongitude(), radiusKm));
        return params;
    }
}
