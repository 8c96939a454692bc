/*
 * Requests that carry a Credentials object and flatten it into the request body. Each Credentials
 * subclass stores its LoginMethod ordinal in loginMethod. GsonPostProcessor copies the credential
 * properties into the request's own JSON object when serializing and rebuilds the credentials from
 * that object when deserializing. Anonymous credentials also suppress the Authorization header.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.hub.responses.TokenResponse;

import io.gsonfire.PostProcessor;

import java.util.Map;

public abstract class AuthRequestWithCredentials extends AuthRequest {

    private Credentials credentials;

    AuthRequestWithCredentials(int method, String getPath, Credentials credentials,
                                 Response.Listener<TokenResponse> listener,
                                 Response.ErrorListener errorListener, boolean forceSynchronous, boolean waitForDeviceToken,
                                 boolean waitForAppInstallationToken) {
        super(method, getPath, listener, errorListener, forceSynchronous, waitForDeviceToken, waitForAppInstallationToken);
        this.credentials = credentials;
    }

    AuthRequestWithCredentials(int method, String getPath, Credentials credentials,
                                 Response.Listener<TokenResponse> listener,
                                 Response.ErrorListener errorListener, int maxResponseDelayMills,
                                 boolean forceSynchronous, boolean waitForDeviceToken, boolean waitForAppInstallationToken) {
        super(method, getPath, listener, errorListener, maxResponseDelayMills, forceSynchronous, waitForDeviceToken,
                waitForAppInstallationToken);
        this.credentials = credentials;
    }

    @Override
    protected void addAuthorizationHeader(Map<String, String> headers) throws AuthFailureError {
        // For anonymous logins no Authorization header is added even if a user token exists; other
        // credential types fall through to the AuthRequest rule.
        if (!(credentials instanceof AnonymousCredentials)) {
            super.addAuthorizationHeader(headers);
        }
    }

    /**
     * The private constructors mean only the classes nested here can extend it; the no-argument
     * form leaves loginMethod at 0, which is NONE.
     */
    public static abstract class Credentials {

        @Expose
        private int loginMethod;

        private Credentials() {}

        private Credentials(int loginMethod) {
            this.loginMethod = loginMethod;
        }
    }

    public static class AnonymousCredentials extends Credentials {
        public AnonymousCredentials() {
            super(LoginMethod.ANONYMOUS.ordinal());
        }
    }

    public static class EmailCredentials extends Credentials {

        @Expose
        private String email;

        /**
         * Written to JSON under the key password.
         */
        @Expose
        @SerializedName("password")
        private String hashedPassword;

        private EmailCredentials() {
            super();
        }

        public EmailCredentials(String email, String hashedPassword) {
            super(LoginMethod.EMAIL.ordinal());
            this.email = email;
            this.hashedPassword = hashedPassword;
        }
    }

    public static class FacebookCredentials extends Credentials {

        @Expose
        private String facebookAccessToken;

        private FacebookCredentials() {
            super();
        }

        public FacebookCredentials(String facebookAccessToken) {
            super(LoginMethod.FACEBOOK.ordinal());
            this.facebookAccessToken = facebookAccessToken;
        }
    }

    static class GsonPostProcessor implements PostProcessor<AuthRequestWithCredentials> {

        @Override
        public void postDeserialize(AuthRequestWithCredentials request, JsonElement jsonElement, Gson gson) {
            // Reads the credentials from the same flattened object that the request itself was
            // parsed from.
            request.credentials = gson.fromJson(jsonElement, Credentials.class);
        }

        @Override
        public void postSerialize(JsonElement jsonElement, AuthRequestWithCredentials request, Gson gson) {
            // Only object trees are merged; for example, EmailCredentials adds loginMethod 2,
            // email and password next to the request's own fields, and JsonObject.add replaces any
            // request key with the same name.
            if (jsonElement.isJsonObject()) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                JsonElement credentials = gson.toJsonTree(request.credentials);

                // Null credentials become a JSON null, which is not an object, so nothing is
                // added.
                if (credentials.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : credentials.getAsJsonObject().entrySet()) {
                        jsonObject.add(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }
}
