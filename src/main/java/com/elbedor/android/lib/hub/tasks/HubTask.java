/*
 * Runs one hub operation on an AsyncTask background thread and posts listener events to a chosen
 * Handler. CallbackFuture lets that background thread block until a listener, called on the
 * handler's thread, answers with continue, abort or retry through the interfaces it implements.
 * Subclasses post events with runCallback and reach resources through getContext.
 */
package com.elbedor.android.lib.hub.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Abstract class to handle common functionality of executing a particular hub task on a background thread
 * and passing the results of the task and other events in the execution of the task to callers on a
 * thread specified when the task is started
 */

public abstract class HubTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private Handler handler;

    HubTask(Context context, Handler postHandler) {
        this.context = context;
        // Without a handler, callbacks are posted to the main looper, so listeners run on the UI
        // thread by default.
        if (postHandler == null) {
            postHandler = new Handler(Looper.getMainLooper());
        }
        this.handler = postHandler;
    }

    void runCallback(Runnable runnable) {
        this.handler.post(runnable);
    }

    Context getContext() {
        return this.context;
    }

    public interface Abortable {
        void doAbort();
    }

    public interface Continueable {
        void doContinue();
    }

    public interface Retryable {
        void doRetry();
    }

    /**
     * Holds a single answer. Each setter overwrites it and wakes every waiter, and get returns
     * whatever value is current. Cancellation is refused, so isDone becomes true only once an
     * answer exists.
     */
    static final class CallbackFuture implements Future<CallbackFuture.CallbackResult>, Continueable, Abortable, Retryable {
        private CallbackResult mResult = null;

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
            return mResult != null || isCancelled();
        }

        @Override
        public CallbackResult get() throws InterruptedException {
            try {
                return doGet(null);
            } catch (TimeoutException e) {
                // The untimed doGet waits until mResult is set, so it cannot throw
                // TimeoutException.
                throw new AssertionError(e);
            }
        }

        @Override
        public CallbackResult get(long timeout, TimeUnit unit)
                throws InterruptedException, TimeoutException {
            // Converts the timeout to milliseconds, so 2 SECONDS becomes 2000.
            return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
        }

        /**
         * The method is synchronized so that wait releases the monitor to the setters, and their
         * write is seen when the thread wakes.
         */
        private synchronized CallbackResult doGet(Long timeoutMsec)
                throws InterruptedException, TimeoutException {
            if (mResult != null) {
                return mResult;
            }

            if (timeoutMsec == null) {
                while (mResult == null) {
                    wait(0);
                }
            } else if (timeoutMsec > 0) {
                long deadline = System.currentTimeMillis() + timeoutMsec;
                // The remaining time is recomputed from a fixed deadline, so an early wakeup only
                // waits for what is left. For example, a 2000 ms wait woken after 500 ms waits
                // about 1500 ms more.
                for (long remaining = timeoutMsec; mResult == null && remaining > 0; remaining = deadline - System.currentTimeMillis()) {
                    wait(remaining);
                }
            }

            // A zero or negative timeout skips waiting entirely and throws here unless an answer
            // already exists.
            if (mResult == null) {
                throw new TimeoutException();
            }

            return mResult;
        }

        @Override
        public synchronized void doAbort() {
            mResult = CallbackResult.ABORT;
            notifyAll();
        }

        @Override
        public synchronized void doContinue() {
            mResult = CallbackResult.CONTINUE;
            notifyAll();
        }

        @Override
        public synchronized void doRetry() {
            mResult = CallbackResult.RETRY;
            notifyAll();
        }

        enum CallbackResult {
            CONTINUE, ABORT, RETRY;
        }
    }

}
