package com.elbedor.android.lib.tour.gyg.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.ElbedorHubRequest;
import com.elbedor.android.lib.hub.requests.ManuallyPageableRequest;
import com.elbedor.android.lib.tour.entities.gyg.GyGMetadata;
import com.elbedor.android.lib.tour.gyg.responses.GyGToursReponse;

import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A GET request to the GetYourGuide partner API (service {@link ElbedorHub.Service#GYG}), paged by limit and offset.
 *
 * @param <R> the concrete request class (returned by the paging methods)
 * @param <T> the response class
 */
public abstract class GetYourGuideRequest<R extends GetYourGuideRequest, T extends GyGToursReponse>
        extends ElbedorHubRequest<T> implements ManuallyPageableRequest<R> {

    private static final String DEFAULT_CURRENCY_CODE = "EUR";
    private static final List<String> SUPPORTED_CURRENCY_CODES = Arrays.asList(
            "EUR", "USD", "GBP", "CHF", "AUD", "CAD", "DKK", "NOK", "SEK", "PLN", "HKD", "JPY", "NZD", "SGD");

    private final Response.Listener<T> listener;
    private Integer limit;
    private Integer offset;
    private T lastResponse;

    protected GetYourGuideRequest(String path, Class<T> responseTypeClass, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(ElbedorHub.Service.GYG, Method.GET, path, responseTypeClass, listener, errorListener, false, false, false);
        this.listener = listener;
        setHandlePagingInternally(false);
    }

    /**
     * @return the ISO 4217 code of the currency the tour prices are requested in
     */
    public static String getGygCurrencyCode() {
        try {
            String code = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
            if (SUPPORTED_CURRENCY_CODES.contains(code)) {
                return code;
            }
        } catch (IllegalArgumentException | NullPointerException ignored) {
            // no currency for this locale
        }
        return DEFAULT_CURRENCY_CODE;
    }

    /**
     * @return a new request for the same tours with the given listeners (paging values are copied by the caller)
     */
    protected abstract R copy(Response.Listener<T> listener, Response.ErrorListener errorListener);

    protected Map<String, Object> getRequestParams() {
        return null;
    }

    @Override
    protected Map<String, Object> getGetParams() {
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> requestParams = getRequestParams();
        if (requestParams != null) {
            params.putAll(requestParams);
        }
        params.put("cnt_language", DeviceHelper.getCurrentLanguage().getLang());
        params.put("currency", getGygCurrencyCode());
        if (limit != null) {
            params.put("limit", limit);
        }
        if (offset != null) {
            params.put("offset", offset);
        }
        return params;
    }

    @Override
    protected void deliverResponse(T response) {
        lastResponse = response;
        super.deliverResponse(response);
    }

    /**
     * @return the request for the page after the one this request loaded, or <code>null</code> if there is none
     * (or this request has not loaded anything)
     */
    @Override
    @SuppressWarnings("unchecked")
    public R getNextPageRequest() {
        if (lastResponse == null || lastResponse.getTours() == null || lastResponse.getTours().isEmpty()) {
            return null;
        }
        int currentOffset = offset != null ? offset : 0;
        int loaded = lastResponse.getTours().size();
        GyGMetadata metadata = lastResponse.getMetadata();
        if (metadata != null && metadata.getTotalCount() > 0) {
            if (currentOffset + loaded >= metadata.getTotalCount()) {
                return null;
            }
        } else if (limit == null || loaded < limit) {
            return null;
        }
        R next = copy(listener, getErrorListener());
        next.setLimit(limit);
        next.setOffset(currentOffset + loaded);
        return next;
    }

    @Override
    @SuppressWarnings("unchecked")
    public R setOffset(Integer offset) {
        this.offset = offset;
        return (R) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public R setLimit(Integer limit) {
        this.limit = limit;
        return (R) this;
    }
}
