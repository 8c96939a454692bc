/*
 * Fetches a device token with a GET to device/get, parsed as DeviceTokenResponse; it passes true,
 * false, false as the three trailing flags, where AppInstallationTokenRequest passes true, true,
 * false.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.DeviceTokenResponse;

public class DeviceTokenRequest extends ElbedorHubRequest<DeviceTokenResponse> {

    public DeviceTokenRequest(Response.Listener<DeviceTokenResponse> listener,
                             Response.ErrorListener errorListener) {
        super(Method.GET, "device/get", DeviceTokenResponse.class, listener, errorListener, true, false, false);
    }
}
