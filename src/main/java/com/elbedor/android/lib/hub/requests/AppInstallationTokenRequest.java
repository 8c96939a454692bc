/*
 * Fetches an app installation token with a GET to appinstallation/get and sends a device token
 * supplied by the caller instead of one held by the hub.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.AppInstallationTokenResponse;

import java.util.Map;

public class AppInstallationTokenRequest extends ElbedorHubRequest<AppInstallationTokenResponse> {

    private String deviceToken;

    public AppInstallationTokenRequest(String deviceToken, Response.Listener<AppInstallationTokenResponse> listener,
                                       Response.ErrorListener errorListener) {
        super(Method.GET, "appinstallation/get", AppInstallationTokenResponse.class, listener,
                errorListener, true, true, false);
        this.deviceToken = deviceToken;
    }


    /**
     * Replaces the base header step outright, so the token given to the constructor is the one
     * sent under Elbedor-Device-Token.
     */
    @Override
    protected void addDeviceTokenHeader(Map<String, String> headers) throws AuthFailureError {
        headers.put("Elbedor-Device-Token", deviceToken);
    }
}
