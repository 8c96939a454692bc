package com.elbedor.android.lib.tour.viator.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.tour.viator.responses.ViatorProductsResponse;

/**
 * The products of a Viator destination: <code>POST search/products {"destId":..,"topX":"1-20"}</code>
 */
public class ViatorProductSearchRequest extends ViatorRequest<ViatorProductSearchRequest, ViatorProductsResponse> {

    @Expose private long destId;
    @Expose private String topX;

    public ViatorProductSearchRequest(long destinationId, Response.Listener<ViatorProductsResponse> listener, Response.ErrorListener errorListener) {
        super("search/products", ViatorProductsResponse.class, listener, errorListener);
        this.destId = destinationId;
    }

    @Override
    protected ViatorProductSearchRequest copy(Response.Listener<ViatorProductsResponse> listener, Response.ErrorListener errorListener) {
        return new ViatorProductSearchRequest(destId, listener, errorListener);
    }

    @Override
    protected void onRangeChanged(String topX) {
        this.topX = topX;
    }
}
