/*
 * Builds a GET to test/timeout from one millisecond value. That value goes to the base request as
 * its client timeout, and a derived value in seconds is added as the timeout query parameter.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.ElbedorHubResponse;

import java.util.HashMap;
import java.util.Map;

public class TimeoutRequest<ResponseType extends ElbedorHubResponse>
        extends ElbedorHubRequest<ResponseType> {

    /**
     * Derived with integer division, so 2500 ms gives 2 + 10 = 12 and 5000 ms gives 15. The added
     * 10 keeps it above the client timeout expressed in seconds.
     */
    private final int timeoutSeconds;

    public TimeoutRequest(int timeoutMilliseconds,
                          Class<ResponseType> responseTypeClass,
                          Response.Listener<ResponseType> listener,
                          Response.ErrorListener errorListener) {
     super(Method.GET, "test/timeout", responseTypeClass,
             listener, errorListener, timeoutMilliseconds);

        // server-side timeout in seconds: the request timeout plus 10 seconds
        this.timeoutSeconds = (timeoutMilliseconds / 1000) + 10;

    }

    @Override
    protected Map<String, Object> getGetParams() {
        Map<String, Object> params = super.getGetParams();
        // Creates a map when the parent supplies none, so the timeout parameter is sent either
        // way.
        if (params == null) {
            params = new HashMap<>();
        }

        params.put("timeout", String.valueOf(this.timeoutSeconds));

        return params;
    }

}
