/*
 * Abstract base for hub requests that can be limited to changes after a given date. Each
 * constructor passes its arguments unchanged to the matching ElbedorHubRequest constructor and
 * stores the date. When the query parameters are requested, getGetParams takes the parent's map.
 * Only if a date was stored does it add that date as a Unix-seconds string under sinceTimestamp.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.responses.ElbedorHubResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class TimestampRequest<ResponseType extends ElbedorHubResponse> extends ElbedorHubRequest<ResponseType> {

    /**
     * Null leaves the parent's parameters untouched, and those may themselves be null.
     */
    private Date sinceTimestamp;

    /**
     * Each overload mirrors an ElbedorHubRequest constructor, with the since date inserted after
     * the path. The date is stored only after super returns, because Java requires the super call
     * to come first.
     */
    protected TimestampRequest(int method, String path, Date sinceTimestamp, Class<ResponseType> clazz, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener) {
        super(method, path, clazz, listener, errorListener);
        this.sinceTimestamp = sinceTimestamp;
    }

    protected TimestampRequest(int method, String path, Date sinceTimestamp, Class<ResponseType> clazz, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener, int timeoutMilliseconds) {
        super(method, path, clazz, listener, errorListener, timeoutMilliseconds);
        this.sinceTimestamp = sinceTimestamp;
    }

    protected TimestampRequest(int method, String path, Date sinceTimestamp, Class<ResponseType> clazz, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener, boolean addAuthHeaders, boolean appPrepended, boolean addGzipHeader) {
        super(method, path, clazz, listener, errorListener, addAuthHeaders, appPrepended, addGzipHeader);
        this.sinceTimestamp = sinceTimestamp;
    }

    /**
     * The service overloads forward an ElbedorHub.Service to the parent, so subclasses can target
     * a service other than the one the plain overloads use.
     */
    protected TimestampRequest(ElbedorHub.Service service, int method, String path, Date sinceTimestamp, Class<ResponseType> clazz, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener, boolean addAuthHeaders, boolean appPrepended, boolean addGzipHeader) {
        super(service, method, path, clazz, listener, errorListener, addAuthHeaders, appPrepended, addGzipHeader);
        this.sinceTimestamp = sinceTimestamp;
    }

    protected TimestampRequest(int method, String path, Date sinceTimestamp, Class<ResponseType> clazz, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener, int timeoutMilliseconds, boolean addAuthHeaders, boolean appPrepended, boolean addGzipHeader) {
        super(method, path, clazz, listener, errorListener, timeoutMilliseconds, addAuthHeaders, appPrepended, addGzipHeader);
        this.sinceTimestamp = sinceTimestamp;
    }

    protected TimestampRequest(ElbedorHub.Service service, int method, String path, Date sinceTimestamp, Class<ResponseType> clazz, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener, int timeoutMilliseconds, boolean addAuthHeaders, boolean appPrepended, boolean addGzipHeader) {
        super(service, method, path, clazz, listener, errorListener, timeoutMilliseconds, addAuthHeaders, appPrepended, addGzipHeader);
        this.sinceTimestamp = sinceTimestamp;
    }

    @Override
    protected Map<String, Object> getGetParams() {
        Map<String, Object> params = super.getGetParams();
        if (this.sinceTimestamp != null) {
            // The map is created only when a date must be added, so a request without a date can
            // still return null from here.
            if (params == null) {
                params = new HashMap<>();
            }
            // Date.getTime is milliseconds since the epoch, and integer division truncates. For
            // example, 90500 ms becomes 90, and the sub-second part is dropped.
            Long timestampSeconds = this.sinceTimestamp.getTime() / 1000; // we only use unix timestamps
            params.put("sinceTimestamp", String.valueOf(timestampSeconds));
        }
        // Returns the parent's own map object with the entry added, or a new one if the parent
        // gave null.
        return params;
    }

}
