// Stand-in for the com.fennovo.mtk REST client library, which is not served here: plain HttpURLConnection to the local server.
package com.fennovo.mtk;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Stand-in for the com.fennovo.mtk REST client library (not served), written from its callers in com.fennovo.algolia.saas.
 * The answer to one asynchronous call: the JSON content, or null and the error.
 */
public interface JSONCallback {
    void call(JSONObject content, Exception error) throws JSONException;
}
