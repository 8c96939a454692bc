/*
 * Turns a search response into lists of places. A body with a top-level hits array is a single
 * search and goes to onSearchResult. A body with a results array is a multi-search and goes to
 * onMultiSearchResult, as one list per result entry. Each hit is deserialized into an
 * OnlineAlgoliaPlace using only @Expose fields. Errors are logged and passed to onSearchFailed.
 */
package com.elbedor.android.lib.common.search.online;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.fennovo.algolia.saas.AlgoliaException;
import com.fennovo.algolia.saas.CompletionHandler;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.JsonToGsonHelper;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;

import io.gsonfire.GsonFireBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

abstract public class OnlineAlgoliaSearchCompletionHandler implements CompletionHandler {

    final private static Gson gson = new GsonFireBuilder().createGsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Package-private, so subclasses, anonymous ones included, must be declared in this package.
     */
    OnlineAlgoliaSearchCompletionHandler() {}

    @Override
    public void requestCompleted(JSONObject object, AlgoliaException error) {
        if (error == null) {
            Logger.i("OnlineAlgoliaSearchCompletionHandler.requestCompleted: " + object);
            if (object != null) {
                try {
                    // hits is checked first, so a body holding both keys is treated as a single
                    // search.
                    if (object.has("hits")) { //single search result
                        onSearchResult(processHitsArray(JsonToGsonHelper.convertArray(object.getJSONArray("hits"))));
                    } else if (object.has("results")) { //multi search result
                        JSONArray results = object.getJSONArray("results");
                        int resultsLength = results.length();
                        List<List<OnlineAlgoliaPlace>> hitsList = new ArrayList<>(resultsLength);
                        for (int i=0; i<resultsLength; i++) {
                            JSONObject iteratedObject = results.getJSONObject(i);
                            // Entries without hits are skipped. The outer list can then be shorter
                            // than results, and its positions need not match the order of the
                            // queries.
                            if (iteratedObject.has("hits")) {
                                List<OnlineAlgoliaPlace> hits = processHitsArray(JsonToGsonHelper.convertArray(iteratedObject.getJSONArray("hits")));
                                hitsList.add(hits);
                            }
                        }
                        // Called even if no entry had hits, in which case the list is empty. A
                        // body with neither key triggers no callback at all.
                        onMultiSearchResult(hitsList);
                    }
                } catch (Exception ignored) {
                    throw new JsonParseException(ignored);
                }
            }
        } else {
            Logger.e("OnlineAlgoliaSearchCompletionHandler.requestCompleted", error);
            onSearchFailed(error);
        }
    }

    private List<OnlineAlgoliaPlace> processHitsArray(JsonArray hitsArray) {
        // Null passes straight through, so onSearchResult can receive a null list.
        if (hitsArray == null) {
            return null;
        }
        final List<OnlineAlgoliaPlace> hits = new ArrayList<>(hitsArray.size());
        for (JsonElement hit : hitsArray) {
            hits.add(gson.fromJson(hit, OnlineAlgoliaPlace.class));
        }
        return hits;
    }

    abstract public void onSearchResult(List<OnlineAlgoliaPlace> places);
    abstract public void onMultiSearchResult(List<List<OnlineAlgoliaPlace>> places);

    abstract public void onSearchFailed(AlgoliaException error);
}
