package com.elbedor.android.lib.tour.viator.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.ElbedorHubRequest;
import com.elbedor.android.lib.tour.viator.responses.ViatorProductsResponse;

/**
 * A POST request to the Viator partner API (service {@link ElbedorHub.Service#VIATOR}), paged by the 1-based,
 * inclusive range "topX" (e.g. "1-20").
 *
 * @param <R> the concrete request class (returned by the paging methods)
 * @param <T> the response class
 */
public abstract class ViatorRequest<R extends ViatorRequest, T extends ViatorProductsResponse> extends ElbedorHubRequest<T> {

    private final Response.Listener<T> listener;
    private int start = 1;
    private Integer limit;
    private T lastResponse;

    protected ViatorRequest(String path, Class<T> responseTypeClass, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(ElbedorHub.Service.VIATOR, Method.POST, path, responseTypeClass, listener, errorListener, false, false, false);
        this.listener = listener;
        setHandlePagingInternally(false);
    }

    /**
     * @return a new request for the same products with the given listeners (paging values are set by the caller)
     */
    protected abstract R copy(Response.Listener<T> listener, Response.ErrorListener errorListener);

    /**
     * Called whenever the paging changes, with the "topX" value to send, or <code>null</code> for no limit.
     */
    protected abstract void onRangeChanged(String topX);

    @Override
    protected void deliverResponse(T response) {
        lastResponse = response;
        super.deliverResponse(response);
    }

    /**
     * @return the request for the page after the one this request loaded, or <code>null</code> if there is none
     * (or this request has not loaded anything)
     */
    @SuppressWarnings("unchecked")
    public R getNextPageRequest() {
        if (limit == null || lastResponse == null || lastResponse.getTours() == null || lastResponse.getTours().isEmpty()) {
            return null;
        }
        int loaded = lastResponse.getTours().size();
        Integer totalCount = lastResponse.getTotalCount();
        if (totalCount != null ? start - 1 + loaded >= totalCount : loaded < limit) {
            return null;
        }
        R next = copy(listener, getErrorListener());
        ((ViatorRequest<?, ?>) next).setRange(start + loaded, limit);
        return next;
    }

    @SuppressWarnings("unchecked")
    public R setLimit(int limit) {
        setRange(start, limit);
        return (R) this;
    }

    private void setRange(int start, Integer limit) {
        this.start = start;
        this.limit = limit;
        onRangeChanged(limit != null ? start + "-" + (start + limit - 1) : null);
    }
}
