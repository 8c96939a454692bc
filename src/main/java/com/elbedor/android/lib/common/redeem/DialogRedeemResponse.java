/*
 * Shows a redeem response as an alert dialog, using the title, message and three button labels
 * given at construction. When run with a context that is not obsolete, it first runs the inherited
 * unlock step and then shows the dialog. Each button runs its own optional Runnable and then
 * dismisses the dialog.
 */
package com.elbedor.android.lib.common.redeem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elbedor.android.lib.common.util.ContextualPredicate;
import com.elbedor.android.lib.common.util.ContextualRunnable;

public class DialogRedeemResponse extends RedeemResponse {

	private final String title;
	private final String message;
	private final String positiveButton;
	private final String neutralButton;
	private final String negativeButton;

	private final Runnable onPositiveButton;
	private final Runnable onNeutralButton;
	private final Runnable onNegativeButton;
	
	/**
	 * Each button's Runnable may be null; that button then only dismisses the dialog.
	 */
	public DialogRedeemResponse(RedeemResult result, ContextualRunnable unlockRunnable, ContextualPredicate isObsoletePredicate, String title, String message, String positiveButton, String neutralButton, String negativeButton, Runnable onPositiveButton, Runnable onNeutralButton, Runnable onNegativeButton) {
		super(result, unlockRunnable, isObsoletePredicate);
		
		this.title = title;
		this.message = message;
		this.positiveButton = positiveButton;
		this.neutralButton = neutralButton;
		this.negativeButton = negativeButton;
		this.onPositiveButton = onPositiveButton;
		this.onNeutralButton = onNeutralButton;
		this.onNegativeButton = onNegativeButton;

	}

	@Override
	public void run(Context context) {

		// An obsolete response returns before the unlock step, so nothing is unlocked or shown.
		if (isObsolete(context))
			return;

		// The unlock runs before the dialog appears, so it takes effect whichever button the user
		// presses, or if none is pressed.
		super.run(context);
		
		new AlertDialog.Builder(context).setMessage(message).setTitle(title)
		.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			 
            public void onClick(DialogInterface dialog, int whichButton) {
            		// The callback runs before dismiss, while the dialog is still on screen.
            		if (onPositiveButton != null)
            			onPositiveButton.run();
                    dialog.dismiss();
            }
    })
    .setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
			 
        public void onClick(DialogInterface dialog, int whichButton) {
        		if (onNeutralButton != null)
        			onNeutralButton.run();
                dialog.dismiss();
        }
    })
	.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
		 
        public void onClick(DialogInterface dialog, int whichButton) {
        		if (onNegativeButton != null)
        			onNegativeButton.run();
                dialog.dismiss();
        }
    }).create()
		.show();

	}

}
