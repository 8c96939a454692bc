package com.elbedor.android.lib.common.search.online;

import com.fennovo.algolia.saas.AlgoliaException;

import org.json.JSONObject;

import java.util.concurrent.CompletableFuture;

/**
 * Waits for the settings of the online index (used by {@link com.elbedor.android.lib.common.search.OnlineAlgoliaManager#getSearchableAttributes}).
 * Completes exactly once: with the settings, or with an {@link java.util.concurrent.ExecutionException} when the request failed or gave no
 * usable answer.
 */
public class OnlineAlgoliaGetSettingsFuture extends OnlineAlgoliaGetSettingsCompletionHandler implements OnlineAlgoliaResultFuture<JSONObject> {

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
        mResult.complete(settings);
    }

    @Override
    public void onGetSettingsFailed(AlgoliaException error) {
        mResult.completeExceptionally(error);
    }

    @Override
    public CompletableFuture<JSONObject> result() {
        return mResult;
    }
}
