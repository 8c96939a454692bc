package com.elbedor.android.lib.common.search.online;

import com.fennovo.algolia.saas.AlgoliaException;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;

import org.json.JSONObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits for one online object ({@link com.elbedor.android.lib.common.search.OnlineAlgoliaManager#getOnlineAlgoliaObject}).
 * Completes exactly once: with the place, or with an {@link ExecutionException} when the request failed or gave no
 * usable answer.
 */
public class OnlineAlgoliaGetObjectFuture extends OnlineAlgoliaGetObjectCompletionHandler implements Future<OnlineAlgoliaPlace> {

    private final CompletableFuture<OnlineAlgoliaPlace> mResult = new CompletableFuture<>();

    @Override
    public void requestCompleted(JSONObject object, AlgoliaException error) {
        try {
            super.requestCompleted(object, error);
        } catch (RuntimeException e) {
            onObjectLoadFailed(new AlgoliaException("unreadable object", e));
        }
        onObjectLoadFailed(new AlgoliaException("no object"));
    }

    @Override
    public void onObjectLoaded(OnlineAlgoliaPlace place) {
        if (place == null) {
            onObjectLoadFailed(new AlgoliaException("no object"));
            return;
        }
        complete(place, null);
    }

    @Override
    public void onObjectLoadFailed(AlgoliaException error) {
        complete(null, new ExecutionException(error));
    }

    private void complete(OnlineAlgoliaPlace result, ExecutionException exception) {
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
    public OnlineAlgoliaPlace get() throws InterruptedException, ExecutionException {
        return mResult.get();
    }

    @Override
    public OnlineAlgoliaPlace get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return mResult.get(timeout, unit);
    }
}
