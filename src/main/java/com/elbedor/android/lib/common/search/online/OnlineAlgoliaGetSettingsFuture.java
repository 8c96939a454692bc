package com.elbedor.android.lib.common.search.online;

import com.fennovo.algolia.saas.AlgoliaException;

import org.json.JSONObject;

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

    private JSONObject mResult;
    private ExecutionException mException;
    private boolean mDone = false;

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

    private synchronized void complete(JSONObject result, ExecutionException exception) {
        if (mDone) {
            return;
        }
        mResult = result;
        mException = exception;
        mDone = true;
        notifyAll();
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
    public synchronized boolean isDone() {
        return mDone;
    }

    @Override
    public synchronized JSONObject get() throws InterruptedException, ExecutionException {
        while (!mDone) {
            wait(0);
        }
        return doGet();
    }

    @Override
    public synchronized JSONObject get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        long timeoutMsecs = TimeUnit.MILLISECONDS.convert(timeout, unit);
        if (!mDone && timeoutMsecs > 0) {
            wait(timeoutMsecs);
        }
        if (!mDone) {
            throw new TimeoutException();
        }
        return doGet();
    }

    private JSONObject doGet() throws ExecutionException {
        if (mException != null) {
            throw mException;
        }
        return mResult;
    }
}
