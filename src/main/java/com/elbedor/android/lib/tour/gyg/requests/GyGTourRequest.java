package com.elbedor.android.lib.tour.gyg.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.tour.gyg.responses.GyGToursReponse;

/**
 * A single GetYourGuide tour: <code>GET tours/&lt;tourId&gt;</code>
 */
public class GyGTourRequest extends GetYourGuideRequest<GyGTourRequest, GyGToursReponse> {

    private final long tourId;

    public GyGTourRequest(long tourId, Response.Listener<GyGToursReponse> listener, Response.ErrorListener errorListener) {
        super("tours/" + tourId, GyGToursReponse.class, listener, errorListener);
        this.tourId = tourId;
    }

    @Override
    protected GyGTourRequest copy(Response.Listener<GyGToursReponse> listener, Response.ErrorListener errorListener) {
        return new GyGTourRequest(tourId, listener, errorListener);
    }

    /**
     * A single tour has no further pages.
     */
    @Override
    public GyGTourRequest getNextPageRequest() {
        return null;
    }
}
