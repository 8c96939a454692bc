/*
 * POSTs the old and new password values to auth/password/change under the keys oldPassword and
 * password, passing 60000 where other requests use the shorter base defaults.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

public class PasswordChangeRequest extends ElbedorHubRequest<EmptyHubResponse> {

    @Expose
    @SerializedName("oldPassword")
    private String hashedOldPassword;

    @Expose
    @SerializedName("password")
    private String hashedPassword;

    /**
     * Both values are sent exactly as given; no hashing happens here.
     */
    public PasswordChangeRequest(String hashedOldPassword, String hashedPassword,
                                 Response.Listener<EmptyHubResponse> listener,
                                 Response.ErrorListener errorListener) {
        super(Method.POST, "auth/password/change", EmptyHubResponse.class, listener, errorListener, 60000);
        this.hashedOldPassword = hashedOldPassword;
        this.hashedPassword = hashedPassword;
    }


}
