/*
 * Base redeem response that holds a result, an optional unlock action and an optional test for
 * whether the response is obsolete.
 */
package com.elbedor.android.lib.common.redeem;

import android.content.Context;

import com.elbedor.android.lib.common.util.ContextualPredicate;
import com.elbedor.android.lib.common.util.ContextualRunnable;

public class RedeemResponse implements ContextualRunnable {

	private final RedeemResult result;
	private final ContextualRunnable unlockRunnable;
	private final ContextualPredicate isObsoletePredicate;

	public RedeemResponse(RedeemResult result, ContextualRunnable unlockRunnable, ContextualPredicate isObsoletePredicate) {
		this.result = result;
		this.unlockRunnable = unlockRunnable;
		this.isObsoletePredicate = isObsoletePredicate;
	}

	@Override
	public void run(Context ctx) {

		// With no unlock action, run does nothing; this base run does not check isObsolete itself.
		if (unlockRunnable != null)
			unlockRunnable.run(ctx);

	}

	public boolean isObsolete(Context ctx) {

		// Without a predicate, a response is never obsolete.
		if (isObsoletePredicate != null)
			return isObsoletePredicate.evaluate(ctx);
		else
			return false;
	}

	public RedeemResult getResult() {
		return result;
	}

}
