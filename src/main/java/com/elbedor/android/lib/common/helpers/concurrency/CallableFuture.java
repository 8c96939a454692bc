/*
 * Runs the call() body on whichever thread invokes run() and lets other threads wait for its
 * outcome through Future. run() stores either the value or the thrown exception under the object's
 * monitor and wakes all waiters, and the get methods wait on that monitor. Cancellation is not
 * supported.
 */
package com.elbedor.android.lib.common.helpers.concurrency;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * CallableFuture class
 * Runs a Callable as a Runnable and exposes its result as a Future.
 *
 */
public abstract class CallableFuture<ResultType> implements Future<ResultType>, Callable<ResultType>, Runnable
{
	/**
	 * A separate flag is needed because null is a legitimate result.
	 */
	private boolean mResultReceived = false;
	private ResultType mResult = null;
	private Throwable mThrowable = null;

	@Override
	public final void run()
	{
		try
		{
			// call() runs without holding the monitor, so callers of isDone and get are not
			// blocked while it executes.
			ResultType result = call();

			synchronized (this)
			{
				mResult = result;
				mResultReceived = true;
				this.notifyAll();
			}
		}
		catch (Throwable e)
		{
			synchronized (this)
			{
				mThrowable = e;
				this.notifyAll();
			}
		}
	}

	// Future methods.
	@Override
	public final synchronized boolean isDone()
	{
		return mResultReceived || mThrowable != null || this.isCancelled();
	}

	@Override
	public final boolean isCancelled()
	{
		return false;
	}

	@Override
	public final boolean cancel(boolean mayInterruptIfRunning)
	{
		return false;
	}

	@Override
	public final ResultType get() throws InterruptedException, ExecutionException
	{
		try
		{
			return doGet(null);
		}
		catch (TimeoutException e)
		{
			// doGet throws TimeoutException only when it is given a timeout, so this path can only
			// be reached if that invariant breaks.
			throw new AssertionError(e);
		}
	}

	@Override
	public final ResultType get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
	{
		// Timeouts under a millisecond truncate to 0, and 0 or a negative value skips waiting and
		// throws TimeoutException unless the task is already done.
		return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
	}

	private synchronized ResultType doGet(Long timeoutMsecs) throws InterruptedException, ExecutionException, TimeoutException
	{
		if (mResultReceived)
		{
			return mResult;
		}
		if (mThrowable != null)
		{
			throw new ExecutionException(mThrowable);
		}

		if (timeoutMsecs == null)
		{
			// The loop guards against spurious wakeups.
			while (!mResultReceived && mThrowable == null)
			{
				wait(0); // Wait until result received.
			}
		}
		else if (timeoutMsecs > 0)
		{
			long start = System.nanoTime();
			long remaining = timeoutMsecs;
			while (!mResultReceived && mThrowable == null && remaining > 0)
			{
				wait(remaining); // Wait for the timeout to expire.
				// The budget is recomputed from elapsed monotonic time: a 500 ms timeout woken
				// after 200 ms waits at most 300 ms more.
				remaining = timeoutMsecs - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
			}
		}

		if (mResultReceived)
		{
			return mResult;
		}
		if (mThrowable != null)
		{
			throw new ExecutionException(mThrowable);
		}

		throw new TimeoutException();
	}
	
	// Callable method.
	/**
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public abstract ResultType call() throws Exception;
}
