/*
 * Turns the callback-style place loaders into a blocking Future. Passing an instance as the
 * PlaceLoadedListener lets another thread call get() and sleep on this object's monitor until
 * placeLoaded or placeLoadFailed stores an outcome and wakes it. Cancellation is not supported.
 */
package com.elbedor.android.lib.poi.entities;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PlaceLoadedFuture implements PlaceFactory.PlaceLoadedListener, Future<Place> {

    private Place mResult;
    private ExecutionException mException;

    @Override
    public synchronized boolean isDone() {
        return mResult != null || mException != null || isCancelled();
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
    public Place get() throws InterruptedException, ExecutionException {
        try {
            // A null timeout means an unbounded wait, so any TimeoutException is rethrown as an
            // AssertionError.
            return doGet(null);
        } catch (TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public Place get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Example: get(2, SECONDS) becomes a 2000 ms wait.
        return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }


    /**
     * A stored failure is thrown before a result is checked. A positive timeout waits at most that
     * long, while zero or negative does not wait at all. If nothing has arrived afterwards,
     * TimeoutException is thrown.
     */
    private synchronized Place doGet(Long timeoutMsec)
            throws InterruptedException, ExecutionException, TimeoutException {

        if(this.mException != null){
            throw this.mException;
        }

        if(this.mResult != null){
            return this.mResult;
        }

        if(timeoutMsec == null){
            wait(0);

        } else if(timeoutMsec > 0){
            wait(timeoutMsec);
        }

        if(this.mException != null){
            throw this.mException;
        }

        if(this.mResult != null)
            return this.mResult;

        throw new TimeoutException();
    }

    @Override
    public synchronized void placeLoaded(Place response) {
        this.mResult = response;
        notifyAll();
    }

    @Override
    public synchronized void placeLoadFailed(ExecutionException exception) {
        this.mException = exception;
        notifyAll();
    }
}
