/*
 * Redeem response that, unless obsolete, runs the inherited unlock step and then opens
 * WebViewActivity with the stored title and URL.
 */
package com.elbedor.android.lib.common.redeem;

import android.content.Context;

import com.elbedor.android.lib.common.util.ContextualPredicate;
import com.elbedor.android.lib.common.util.ContextualRunnable;
import com.elbedor.android.lib.ui.activities.WebViewActivity;

public class WebViewRedeemResponse extends RedeemResponse {

	private final String title;
	private final String url;
	
	public WebViewRedeemResponse(RedeemResult result, ContextualRunnable unlockRunnable, ContextualPredicate isObsoletePredicate,
			String title, String url) {
		super(result, unlockRunnable, isObsoletePredicate);
		
		this.title = title;
		this.url = url;
	}
	
	@Override
	public void run(Context ctx) {

		// An obsolete response neither unlocks nor opens the page.
		if (isObsolete(ctx))
			return;
		
		super.run(ctx);
		
		// Opens the page only after the unlock step has run; the false flag is passed to
		// getDefaultIntent as it stands.
		ctx.startActivity(WebViewActivity.getDefaultIntent(ctx, title, url, false));
		
	}

}
