/*
 * Sends a HubEventRequestBody as a POST to upload/bin with an octet-stream content type. The
 * constructor turns the body into Gson JSON, encrypts it with CryptorHelper and Base64-encodes the
 * result once. Each getBody call then returns that stored text as UTF-8 bytes.
 */
package com.elbedor.android.lib.hub.requests;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.elbedor.android.lib.common.helpers.CryptorHelper;
import com.elbedor.android.lib.hub.entities.HubEventRequestBody;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

import java.nio.charset.Charset;

public class SyncHubEventRequest
        extends ElbedorHubRequest<EmptyHubResponse> {

    private String encryptedString;

    public SyncHubEventRequest(HubEventRequestBody body, Response.Listener<EmptyHubResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "upload/bin", EmptyHubResponse.class, listener, errorListener);

        final String requestJson = getGson().toJson(body);
        final byte[] encryptedBytes = CryptorHelper.encrypt(requestJson);
        // Base64.DEFAULT wraps lines and ends with a newline; trim removes only the leading and
        // trailing whitespace, so inner line breaks stay in the sent body.
        this.encryptedString = Base64.encodeToString(encryptedBytes, Base64.DEFAULT).trim();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return encryptedString.getBytes(Charset.forName("UTF-8"));
    }

    @Override
    public String getBodyContentType() {
        return "application/octet-stream";
    }
}
