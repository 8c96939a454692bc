/*
 * Base for requests sent to the image service rather than to the default hub service. Both
 * constructors pass the IMAGE service and the same three false flags to the base class; they
 * differ only in the timeout.
 */
package com.elbedor.android.lib.hub.requests.image;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.ElbedorHubRequest;
import com.elbedor.android.lib.hub.responses.ElbedorHubResponse;

public abstract class ElbedorImageServiceRequest<ResponseType extends ElbedorHubResponse> extends ElbedorHubRequest<ResponseType> {

    protected ElbedorImageServiceRequest(int method, String relativeUrl, Class<ResponseType> responseClass,
                                       Response.Listener<ResponseType> listener, Response.ErrorListener errorListener) {
        // Defaults the timeout to 5 * 60 * 1000 = 300000 milliseconds, which is five minutes.
        super(ElbedorHub.Service.IMAGE, method, relativeUrl, responseClass, listener, errorListener, 5 * 60 * 1000, false, false, false);
    }

    protected ElbedorImageServiceRequest(int method, String relativeUrl, Class<ResponseType> responseClass, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener, int timeoutMilliseconds) {
        super(ElbedorHub.Service.IMAGE, method, relativeUrl, responseClass, listener, errorListener, timeoutMilliseconds, false, false, false);
    }
}
