// Stand-in for the com.fennovo.mtk REST client library, which is not served here: plain HttpURLConnection to the local server.
package com.fennovo.mtk;

import android.net.Uri;

import org.json.JSONObject;

/*
 * Stand-in for the com.fennovo.mtk REST client library (not served), written from its callers in com.fennovo.algolia.saas.
 * A named resource (a feature collection) of the server, read through its User:
 * search = GET /resources/<name>/features?<query> (answer: {"features":[{"properties":{..}}..],
 * "properties":{"has_more_features":bool}}); searchForId = GET /resources/<name>/features/<id> (answer: one feature).
 */
public class Resource {
    protected final User user;
    protected final String name;

    public Resource(User user, String name) {
        this.user = user;
        this.name = name;
    }

    public void search(JSONObject query, JSONCallback callback) {
        user.doREST("/resources/" + Uri.encode(name) + "/features", query, callback);
    }

    public void searchForId(String id, JSONCallback callback) {
        user.doREST("/resources/" + Uri.encode(name) + "/features/" + Uri.encode(id), new JSONObject(), callback);
    }
}
