package com.elbedor.android.lib.common.search.online;

import com.fennovo.algolia.saas.AlgoliaException;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;

import org.json.JSONObject;

import java.util.concurrent.CompletableFuture;

/**
 * Waits for one online object ({@link com.elbedor.android.lib.common.search.OnlineAlgoliaManager#getOnlineAlgoliaObject}).
 * Completes exactly once: with the place, or with an {@link java.util.concurrent.ExecutionException} when the request failed or gave no
 * usable answer.
 */
public class OnlineAlgoliaGetObjectFuture extends OnlineAlgoliaGetObjectCompletionHandler implements OnlineAlgoliaResultFuture<OnlineAlgoliaPlace> {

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
        mResult.complete(place);
    }

    @Override
    public void onObjectLoadFailed(AlgoliaException error) {
        mResult.completeExceptionally(error);
    }

    @Override
    public CompletableFuture<OnlineAlgoliaPlace> result() {
        return mResult;
    }
}
