package com.elbedor.android.lib.common.search.online;

import com.fennovo.algolia.saas.AlgoliaException;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits for the result of a single online search ({@link com.elbedor.android.lib.common.search.OnlineAlgoliaManager#search}).
 * Completes exactly once: with the hits, or with an {@link ExecutionException} when the request failed or gave no
 * usable answer.
 */
public class OnlineAlgoliaSearchFuture extends OnlineAlgoliaSearchCompletionHandler implements Future<List<OnlineAlgoliaPlace>> {

    private final CompletableFuture<List<OnlineAlgoliaPlace>> mResult = new CompletableFuture<>();

    public OnlineAlgoliaSearchFuture() {}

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
        if (places == null) {
            onSearchFailed(new AlgoliaException("no hits"));
            return;
        }
        complete(places, null);
    }

    @Override
    public void onMultiSearchResult(List<List<OnlineAlgoliaPlace>> places) {
        onSearchFailed(new AlgoliaException("unexpected multi search result"));
    }

    @Override
    public void onSearchFailed(AlgoliaException error) {
        complete(null, new ExecutionException(error));
    }

    private void complete(List<OnlineAlgoliaPlace> result, ExecutionException exception) {
        // the first answer counts
        if (exception != null) {
            mResult.completeExceptionally(exception.getCause());
        } else {
            mResult.complete(result);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return mResult.isDone();
    }

    @Override
    public List<OnlineAlgoliaPlace> get() throws InterruptedException, ExecutionException {
        return mResult.get();
    }

    @Override
    public List<OnlineAlgoliaPlace> get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return mResult.get(timeout, unit);
    }
}
