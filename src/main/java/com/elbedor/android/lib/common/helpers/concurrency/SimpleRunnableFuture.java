package com.elbedor.android.lib.common.helpers.concurrency;

/**
 * SimpleRunnableFuture class
 * A CallableFuture without a result that runs {@link #doRun()}.
 *
 */
public abstract class SimpleRunnableFuture extends CallableFuture<Void>
{
	/**
	 * @see com.elbedor.android.lib.common.helpers.concurrency.CallableFuture#call()
	 */
	@Override
	public Void call() throws Exception
	{
		this.doRun();
		// get() returns null once doRun has finished, or throws if doRun threw.
		return null;
	}

	/**
	 * Callback method
	 */
	protected abstract void doRun();
}
