/*
 * Holds the device token from a non-pageable hub reply, exposes it through a getter and includes
 * it in toString.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

public class DeviceTokenResponse extends NonPageableHubResponse {

    @Expose
    private String deviceToken;

    public String getDeviceToken() {
        return deviceToken;
    }

    @Override
    public String toString() {
        return "DeviceTokenResponse{" +
                "deviceToken='" + deviceToken + '\'' +
                '}';
    }
}
