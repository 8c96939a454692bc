/*
 * Builds a three-button alert dialog reporting a failed sync, with title and message from string
 * resources; neutral continues, positive retries and negative cancels, each calling the listener
 * passed in, and the caller still has to show it.
 */
package com.elbedor.android.lib.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elbedor.android.lib.R;

public class PreAccountActionSyncFailedDialog extends AlertDialog {

    public PreAccountActionSyncFailedDialog(Context context, DialogInterface.OnClickListener onKeepClick,
            DialogInterface.OnClickListener onRetryClick, DialogInterface.OnClickListener onCancelClick) {
        super(context);

        setTitle(R.string.sync_failed_dialog_title);
        setMessage(context.getString(R.string.sync_failed_dialog_text));
        setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.continue_button), onKeepClick);
        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.retry), onRetryClick);
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), onCancelClick);
    }
}
