/*
 * Presents a Resource through an Algolia-style asynchronous API. Each method issues a Resource or
 * User request and reshapes the JSON reply into the fields Algolia callers read, such as hits,
 * page and attributesToIndex. Any error is wrapped in a new AlgoliaException. The multi-query
 * search fans out through the indexed single search and gathers the replies by position.
 */
package com.fennovo.algolia.saas;

import com.fennovo.mtk.Resource;
import com.fennovo.mtk.User;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Index extends Resource {
    public Index(User user, String indexName) {
        super(user, indexName);
    }

    public void getObjectAsync(@Nonnull String objectID, @Nonnull CompletionHandler completionHandler) {
        // The handler gets only the item's "properties" object, or null when no content came back.
        this.searchForId(objectID, (content, error) -> {
            JSONObject properties = content != null ? content.getJSONObject("properties") : null;
            completionHandler.requestCompleted(properties, error != null ? new AlgoliaException(error) : null);
        });
    }

    public void getSettingsAsync(@Nonnull CompletionHandler completionHandler) {
        // Reads the resource description and reports its "index" list as attributesToIndex.
        // Without content, the handler gets an empty settings object.
        this.user.doREST("/resources/" + this.name, new JSONObject(), (content, error) -> {
            JSONObject settings = new JSONObject();
            if (content != null) {
                JSONArray indexed = content.getJSONArray("index");
                int i_tags = -1;
                for (int i = 0; i < indexed.length(); i++) {
                    if (indexed.getString(i).equals("tags"))
                        i_tags = i;
                }
                // Only the last "tags" entry is removed, because i_tags keeps the final match.
                if (i_tags != -1)
                    indexed.remove(i_tags);
                settings.put("attributesToIndex", indexed);
            }
            completionHandler.requestCompleted(settings, error != null ? new AlgoliaException(error) : null);
        });
    }

    public void searchAsync(@Nonnull Query query, @Nonnull CompletionHandler completionHandler) {
        // Each feature's "properties" becomes one hit. page and hitsPerPage are echoed from the
        // Query, hasNextPage comes from has_more_features, and query is the text or "" when unset.
        // Without content, result stays an empty object.
        this.search(query.query, (content, error) -> {
            JSONArray hitsList = new JSONArray();
            JSONObject result = new JSONObject();
            if (content != null) {
                JSONArray features = content.getJSONArray("features");
                for (int i = 0; i < features.length(); ++i) {
                    hitsList.put(features.getJSONObject(i).getJSONObject("properties"));
                }
                result.put("hits", hitsList);
                result.put("page", query.currentPage);
                result.put("hitsPerPage", query.itemsPerPage);
                result.put("hasNextPage", content.getJSONObject("properties").getBoolean("has_more_features"));
                result.put("query", query.query.has("query") ? query.query.getString("query") : "");
            }
            completionHandler.requestCompleted(result, error != null ? new AlgoliaException(error) : null);        });
    }

    /**
     * Wraps the handler so the caller's userData comes back unchanged with the result.
     */
    public void searchAsync(@Nonnull Query query, @Nonnull CompletionHandlerIndexed completionHandler, @Nonnull int userData) {
        searchAsync(query, (JSONObject content, AlgoliaException error) -> {
            completionHandler.requestCompleted(content, error, userData);
        });
    }

    /**
     * Each query's position serves as its userData, so answers arriving as 2, 0, 1 still end up as
     * results[0..2] in query order. JSONArray.put at an index pads the gaps with nulls. The length
     * of completed counts answers, and the first error to arrive is the one reported. With an
     * empty list no search runs and completionHandler is never called.
     */
    public void searchMultipleAsync(@Nonnull List<Query> queries, @Nonnull  CompletionHandler completionHandler) {
        JSONObject outResult = new JSONObject();
        JSONArray hitsList = new JSONArray();
        JSONArray completed = new JSONArray();
        try { outResult.put("results", hitsList); } catch (JSONException e) { throw new IllegalStateException(e); }
        List<AlgoliaException> errs = new ArrayList<>();

        int i = 0;
        for (Query q : queries) {
            // Each result is stored at its query's position; the handler fires once all have completed
            CompletionHandlerIndexed handler = (JSONObject content, AlgoliaException error, int index) -> {
                completed.put(true);
                try { hitsList.put(index, content); } catch (JSONException e) { throw new IllegalStateException(e); }
                if (error != null) {
                    errs.add(error);
                }
                if (completed.length() == queries.size()) {
                    completionHandler.requestCompleted(outResult, errs.size() > 0 ? errs.get(0) : null);
                }
            };
            searchAsync(q, handler, i);
            i++;
        }
    }
}
