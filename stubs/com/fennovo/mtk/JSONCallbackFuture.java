// Stand-in for the com.fennovo.mtk REST client library, which is not served here: plain HttpURLConnection to the local server.
package com.fennovo.mtk;

import org.json.JSONObject;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/*
 * Stand-in for the com.fennovo.mtk REST client library (not served), written from its callers in com.fennovo.algolia.saas.
 * A callback that is also the Future of its content: get() returns the content, or throws an ExecutionException
 * holding the error.
 */
public class JSONCallbackFuture implements JSONCallback, Future<JSONObject> {
    private JSONObject content;
    private Exception error;
    private boolean done = false;
    private boolean cancelled = false;

    public JSONCallbackFuture() {
    }

    @Override
    public synchronized void call(JSONObject content, Exception error) {
        if (done) {
            return;
        }
        this.content = content;
        this.error = error;
        this.done = true;
        notifyAll();
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (done) {
            return false;
        }
        cancelled = true;
        done = true;
        notifyAll();
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public synchronized JSONObject get() throws InterruptedException, ExecutionException {
        while (!done) {
            wait();
        }
        return result();
    }

    @Override
    public synchronized JSONObject get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (!done) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                throw new TimeoutException();
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return result();
    }

    private JSONObject result() throws ExecutionException {
        if (cancelled) {
            throw new java.util.concurrent.CancellationException();
        }
        if (error != null) {
            throw new ExecutionException(error);
        }
        return content;
    }
}
