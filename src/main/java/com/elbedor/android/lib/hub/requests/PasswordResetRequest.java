/*
 * POSTs a reset code and a new password value to auth/password/store and receives a TokenResponse.
 * It allows a 60000 ms response delay and sets forceSynchronous, waitForDeviceToken and
 * waitForAppInstallationToken all to true, as sign-in does.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.hub.responses.TokenResponse;

public class PasswordResetRequest extends ElbedorHubRequest<TokenResponse> {

    @Expose
    private String code;

    @Expose
    @SerializedName("password")
    private String hashedPassword;

    public PasswordResetRequest(String code, String hashedPassword,
                                 Response.Listener<TokenResponse> listener,
                                 Response.ErrorListener errorListener) {
        super(Method.POST, "auth/password/store", TokenResponse.class, listener, errorListener, 60000, true, true, true);
        this.code = code;
        this.hashedPassword = hashedPassword;
    }


}
