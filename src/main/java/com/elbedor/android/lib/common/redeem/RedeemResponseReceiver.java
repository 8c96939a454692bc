/*
 * Callback for code that consumes a RedeemResponse once it is produced.
 */
package com.elbedor.android.lib.common.redeem;

public interface RedeemResponseReceiver {

	public void onRedeemResponseReceived(RedeemResponse response);
	
}
