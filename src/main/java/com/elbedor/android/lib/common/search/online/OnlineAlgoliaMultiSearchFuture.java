package com.elbedor.android.lib.common.search.online;

import com.fennovo.algolia.saas.AlgoliaException;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Waits for the result of a multi search ({@link com.elbedor.android.lib.common.search.OnlineAlgoliaManager#searchMultiple}).
 * Completes exactly once: with the hits of every query, in query order, or with an {@link java.util.concurrent.ExecutionException} when the request failed or gave no
 * usable answer.
 */
public class OnlineAlgoliaMultiSearchFuture extends OnlineAlgoliaSearchCompletionHandler implements OnlineAlgoliaResultFuture<List<List<OnlineAlgoliaPlace>>> {

    private final CompletableFuture<List<List<OnlineAlgoliaPlace>>> mResult = new CompletableFuture<>();

    public OnlineAlgoliaMultiSearchFuture() {}

    @Override
    public void requestCompleted(JSONObject object, AlgoliaException error) {
        try {
            super.requestCompleted(object, error);
        } catch (RuntimeException e) {
            onSearchFailed(new AlgoliaException("unreadable search result", e));
        }
        onSearchFailed(new AlgoliaException("no search result"));
    }

    @Override
    public void onSearchResult(List<OnlineAlgoliaPlace> places) {
        onSearchFailed(new AlgoliaException("unexpected single search result"));
    }

    @Override
    public void onMultiSearchResult(List<List<OnlineAlgoliaPlace>> places) {
        if (places == null) {
            onSearchFailed(new AlgoliaException("no hits"));
            return;
        }
        mResult.complete(places);
    }

    @Override
    public void onSearchFailed(AlgoliaException error) {
        mResult.completeExceptionally(error);
    }

    @Override
    public CompletableFuture<List<List<OnlineAlgoliaPlace>>> result() {
        return mResult;
    }
}
