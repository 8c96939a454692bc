// Stand-in for the com.fennovo.mtk REST client library, which is not served here: plain HttpURLConnection to the local server.
package com.fennovo.mtk;

import android.net.Uri;
import android.util.Log;

import com.elbedor.android.BuildConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Stand-in for the com.fennovo.mtk REST client library (not served), written from its callers in com.fennovo.algolia.saas.
 * The account a REST call is made with, and the transport: every call runs on a background thread as an HTTP GET on
 * the local server (http://localhost:<BuildConfig.LOCAL_SERVER_PORT>/mtk<path>), with the parameters as the query
 * string and the headers X-Application-Id / X-API-Key. A 2xx answer with a JSON object body goes to the callback as
 * content; anything else (connection failure, timeout, HTTP error, body that is not a JSON object) goes to it as the
 * error. Each call is answered once; if the callback fails while handling a content, it is answered with that failure
 * as the error instead. Answers are delivered one at a time (as from one callback thread), so callbacks that share
 * state (saas Index.searchMultipleAsync) need no locking.
 */
public class User {
    /** where the calls go */
    public static final String BASE_URL = "http://localhost:" + BuildConfig.LOCAL_SERVER_PORT + "/mtk";
    static final int CONNECT_TIMEOUT_MS = 5000;
    static final int READ_TIMEOUT_MS = 10000;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mtk-rest");
        t.setDaemon(true);
        return t;
    });

    protected final String applicationID;
    protected final String apiKey;

    public User(String applicationID, String apiKey) {
        this.applicationID = applicationID;
        this.apiKey = apiKey;
    }

    /** GETs path with params as query string; answers the callback with the JSON object returned. */
    public void doREST(String path, JSONObject params, JSONCallback callback) {
        EXECUTOR.execute(() -> {
            JSONObject content = null;
            Exception error = null;
            try {
                content = get(path, params);
            } catch (Exception e) {
                error = e;
            }
            answer(callback, content, error);
        });
    }

    static synchronized void answer(JSONCallback callback, JSONObject content, Exception error) {
        try {
            callback.call(content, error);
        } catch (Exception e) {
            if (content == null) {
                Log.e("mtk", "callback failed on error " + error, e);
                return;
            }
            try {
                callback.call(null, e);
            } catch (Exception e2) {
                Log.e("mtk", "callback failed on error " + e, e2);
            }
        }
    }

    private JSONObject get(String path, JSONObject params) throws IOException, org.json.JSONException {
        Uri.Builder uri = Uri.parse(BASE_URL + path).buildUpon();
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                uri.appendQueryParameter(key, String.valueOf(params.get(key)));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Application-Id", applicationID);
            connection.setRequestProperty("X-API-Key", apiKey);
            int code = connection.getResponseCode();
            InputStream in = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : read(in);
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + path + (body.isEmpty() ? "" : ": " + body));
            }
            return new JSONObject(body);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
