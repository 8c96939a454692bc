package com.elbedor.android.lib.common.search.online;

import com.fennovo.algolia.saas.AlgoliaException;

import org.json.JSONObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits for the settings of the online index (used by {@link com.elbedor.android.lib.common.search.OnlineAlgoliaManager#getSearchableAttributes}).
 * Completes exactly once: with the settings, or with an {@link ExecutionException} when the request failed or gave no
 * usable answer.
 */
public class OnlineAlgoliaGetSettingsFuture extends OnlineAlgoliaGetSettingsCompletionHandler implements Future<JSONObject> {

    private final CompletableFuture<JSONObject> mResult = new CompletableFuture<>();

    @Override
    public void requestCompleted(JSONObject object, AlgoliaException error) {
        try {
            super.requestCompleted(object, error);
        } catch (RuntimeException e) {
            onGetSettingsFailed(new AlgoliaException("unreadable settings", e));
        }
        onGetSettingsFailed(new AlgoliaException("no settings"));
    }

    @Override
    public void onSettingsReceived(JSONObject settings) {
        if (settings == null) {
            onGetSettingsFailed(new AlgoliaException("no settings"));
            return;
        }
        complete(settings, null);
    }

    @Override
    public void onGetSettingsFailed(AlgoliaException error) {
        complete(null, new ExecutionException(error));
    }

    private void complete(JSONObject result, ExecutionException exception) {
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
    public JSONObject get() throws InterruptedException, ExecutionException {
        return mResult.get();
    }

    @Override
    public JSONObject get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return mResult.get(timeout, unit);
    }
}
