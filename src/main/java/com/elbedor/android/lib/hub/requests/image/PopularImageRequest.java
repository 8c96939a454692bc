/*
 * GETs the popular image of one point of interest from the image service, building the path from
 * the id, so poiId 42 gives poi/42/image/popular.
 */
package com.elbedor.android.lib.hub.requests.image;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.image.PopularImageResponse;

public class PopularImageRequest extends ElbedorImageServiceRequest<PopularImageResponse> {
    public PopularImageRequest(long poiId, Response.Listener<PopularImageResponse> listener, Response.ErrorListener errorListener) {
        // Passes a 60000 ms (one minute) timeout in place of the five-minute default.
        super(Method.GET, "poi/" + poiId + "/image/popular", PopularImageResponse.class, listener, errorListener, 60000);
    }
}
