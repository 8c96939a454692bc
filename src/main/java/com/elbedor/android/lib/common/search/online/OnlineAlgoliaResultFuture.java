package com.elbedor.android.lib.common.search.online;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The Future side of the online completion handlers: their one answer is kept in {@link #result()}, where the first
 * answer counts. A request can't be cancelled.
 */
public interface OnlineAlgoliaResultFuture<T> extends Future<T> {

    CompletableFuture<T> result();

    @Override
    default boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    default boolean isCancelled() {
        return false;
    }

    @Override
    default boolean isDone() {
        return result().isDone();
    }

    @Override
    default T get() throws InterruptedException, ExecutionException {
        return result().get();
    }

    @Override
    default T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return result().get(timeout, unit);
    }
}
