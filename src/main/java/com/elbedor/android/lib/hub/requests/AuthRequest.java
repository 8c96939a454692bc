/*
 * Base for requests that return a TokenResponse and add each credential header only when the hub
 * holds a non-empty value for it. Subclasses reuse these header steps and the inherited hub
 * reference. The two constructors differ only in whether the response delay falls back to
 * RetryPolicy.DEFAULT_TIMEOUT_MS.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.responses.TokenResponse;

import java.util.Map;

class AuthRequest extends ElbedorHubRequest<TokenResponse> {

    AuthRequest(int method, String getPath,
                                 Response.Listener<TokenResponse> listener,
                                 Response.ErrorListener errorListener, boolean forceSynchronous,
                                 boolean waitForDeviceToken, boolean waitForAppInstallationToken) {
        this(method, getPath, listener, errorListener, RetryPolicy.DEFAULT_TIMEOUT_MS, forceSynchronous, waitForDeviceToken,
                waitForAppInstallationToken);
    }

    AuthRequest(int method, String getPath,
                                 Response.Listener<TokenResponse> listener,
                                 Response.ErrorListener errorListener, int maxResponseDelayMillis,
                                 boolean forceSynchronous, boolean waitForDeviceToken, boolean waitForAppInstallationToken) {
        super(method, getPath, TokenResponse.class, listener, errorListener, maxResponseDelayMillis, forceSynchronous,
                waitForDeviceToken, waitForAppInstallationToken);
    }

    @Override
    protected void addAuthorizationHeader(Map<String, String> headers) throws AuthFailureError {
        // With no user info or an empty access token the header is skipped, so a first sign-in
        // sends no Authorization; otherwise userInfo goes to the base two-argument overload.
        ElbedorHub.HubUserInfo userInfo = hub.getHubUserInfo(true);

        if (userInfo != null && !StringHelper.isEmpty(userInfo.accessToken))
            super.addAuthorizationHeader(headers, userInfo);
    }

    @Override
    protected void addDeviceTokenHeader(Map<String, String> headers) throws AuthFailureError {
        // A token that StringHelper reports as empty is left out rather than sent blank; the app
        // installation token below follows the same rule.
        String deviceToken = hub.getDeviceToken(true);

        if (!StringHelper.isEmpty(deviceToken))
            headers.put("Elbedor-Device-Token", deviceToken);
    }

    @Override
    protected void addAppInstallationTokenHeader(Map<String, String> headers) throws AuthFailureError {
        String appInstallationToken = hub.getAppInstallationToken(true);

        if (!StringHelper.isEmpty(appInstallationToken))
            headers.put("Elbedor-AppInstallation-Token", appInstallationToken);
    }

    /**
     * Constant order is part of the wire format: ordinal() is sent as loginMethod (EMAIL is 2,
     * ANONYMOUS 4), so reordering or inserting constants changes what the server receives.
     */
    enum LoginMethod {
        NONE,
        FACEBOOK,
        EMAIL,
        TWITTER,
        ANONYMOUS;

        /**
         * Indexes values() directly, so an ordinal outside 0 to 4 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static LoginMethod fromOrdinal(int ordinal) {
            return values()[ordinal];
        }
    }
}
