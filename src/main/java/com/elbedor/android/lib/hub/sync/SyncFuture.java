/*
 * Future<Boolean> completed through the SyncCallback finish call. onSyncFinished stores the
 * success flag and wakes threads blocked in get. Cancellation is not supported, so isDone reflects
 * only the finish. All state is guarded by the instance monitor, which is also the object waited
 * on.
 */
package com.elbedor.android.lib.hub.sync;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SyncFuture implements SyncCallback, Future<Boolean> {

    private boolean syncStarted;
    private boolean syncFinished;
    private boolean syncSucceeded;

    public SyncFuture() {
        this.syncStarted = false;
        this.syncFinished = false;
        this.syncSucceeded = false;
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
        return syncFinished || isCancelled();
    }

    @Override
    public Boolean get() throws InterruptedException {
        try {
            // A null timeout waits without limit, so TimeoutException cannot arise here and is
            // rethrown as an AssertionError.
            return doGet(null);
        } catch (TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Example: 2 seconds becomes 2000 ms; a timeout below one millisecond truncates to 0, which
     * does not wait and throws unless already finished.
     */
    @Override
    public Boolean get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        //convert timeout to milliseconds
        return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    private synchronized Boolean doGet(Long timeoutInMillis) throws InterruptedException, TimeoutException {
        if (syncFinished) {
            return syncSucceeded;
        }

        if (timeoutInMillis == null) {
            // Looping on the flag keeps waiting after a spurious wakeup.
            while (!syncFinished) {
                wait(0);
            }
        } else if (timeoutInMillis > 0) {
            long deadline = System.currentTimeMillis() + timeoutInMillis;
            // Remaining time is recomputed from the fixed deadline: with a 1000 ms timeout and a
            // wakeup at 300 ms, the next wait is about 700 ms.
            for (long remaining = timeoutInMillis; !syncFinished && remaining > 0; remaining = deadline - System.currentTimeMillis()) {
                wait(remaining);
            }
        } // no wait for 0 or less

        // if still not finished -> timeout
        if (!syncFinished) {
            throw new TimeoutException();
        }

        return syncSucceeded;
    }

    public synchronized boolean hasSyncStarted() {
        return syncStarted;
    }

    public synchronized boolean hasSyncFinished() {
        return syncFinished;
    }

    public synchronized boolean hasSyncSucceeded() {
        return syncSucceeded;
    }

    @Override
    public synchronized void onSyncStarted() {
        this.syncStarted = true;
    }

    @Override
    public synchronized void onSyncFinished(boolean success) {
        // Both flags are set before notifyAll so woken waiters read the final result.
        this.syncFinished = true;
        this.syncSucceeded = success;
        notifyAll();
    }

    @Override
    public String toString() {
        return "SyncFuture{" +
                "syncStarted=" + syncStarted +
                ", syncFinished=" + syncFinished +
                ", syncSucceeded=" + syncSucceeded +
                '}';
    }
}
