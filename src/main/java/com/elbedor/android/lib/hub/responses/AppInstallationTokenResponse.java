/*
 * Carries the app installation token from a non-pageable hub reply; because merging does nothing,
 * a merge keeps this response's own token.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

public class AppInstallationTokenResponse extends NonPageableHubResponse {

    @Expose
    private String appInstallationToken;

    public String getAppInstallationToken() {
        return appInstallationToken;
    }

    @Override
    public String toString() {
        return "AppInstallationTokenResponse{" +
                "appInstallationToken='" + appInstallationToken + '\'' +
                '}';
    }
}
