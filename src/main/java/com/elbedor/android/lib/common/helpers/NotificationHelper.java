package com.elbedor.android.lib.common.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;

/**
 * A helper class that pops up different types of alert dialogs depending on the given context and other parameters.
 */
public class NotificationHelper
{
    /**
     * Shows an error dialog with an error message and a button that finishes the activity.
     * 
     * @param errorMessage the message the error
     * @param activity the activity that is no longer valid
     */
    public static void showErrorAndFinish(final String errorMessage, final Activity activity)
    {
        // The dialog cannot be cancelled, so its only way out is OK, which always finishes the
        // activity. A null message falls back to the generic error text.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final String message =
                errorMessage != null ? errorMessage : activity.getResources().getString(R.string.common_error_occured);
        builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                activity.finish();
            }
        });
        builder.create().show();
    }

    /**
     * Shows a single ok button dialog with the specified message. Works in activity, and any other scenario where a Context is available.
     * 
     * @param context The context of the current activity.
     * @param message The message of the dialog.
     */
    public static void showDialog(final Context context, final int message)
    {
        // The resource id is resolved here, and the text goes to the string overload.
        final String mesageStr = context.getResources().getString(message);
        NotificationHelper.showDialog(context, mesageStr);
    }

    /**
     * Shows a single ok button dialog with a specified message. Works in activity, and any other scenario where a Context is available.
     * 
     * @param context The context of the current activity.
     * @param message The message of the dialog.
     */
    private static void showDialog(final Context context, final String message)
    {
        // Failures are logged as warnings and never reach the caller, so a dead or stale window
        // just means no dialog.
        Logger.d("NotificationHelper.showDialog");

        try
        {
            final AlertDialog oDialog = NotificationHelper.buildDialog(context, message);
            oDialog.show();
        }
        catch (final WindowManager.BadTokenException bte)
        {
            // The window of the context is probably gone. Just log a message and let it go.
            Logger.w("NotificationHelper.showDialog", "BadTokenException - activity probably dead. Skipping alert dialog:" + bte);
        }
        catch (final Exception e)
        {
            // Something odd has happened. Just log a message and let it go.
            Logger.w("NotificationHelper.showDialog", "Something went wrong - activity probably stale. Skipping alert dialog:" + e);
        }

    }

    /**
     * Builds a dialog with a specified message. Works in activity, and any other scenario where a Context is available.
     * 
     * @param context The context of the current activity.
     * @param message The message of the dialog.
     */
    public static AlertDialog buildDialog(final Context context, final String message)
    {
        if (context == null)
        {
            final String msg = "context was null";
            Logger.e("NotifacationHelper.showDialog", msg);
        }

        // The dialog cannot be cancelled. OK has an empty handler, so pressing it only dismisses
        // the dialog. A null message shows the generic error text.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final String mesg = message != null ? message : context.getResources().getString(R.string.common_error_occured);
        builder.setMessage(mesg).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
            }
        });
        // The dialog is returned unshown, and the caller decides when to show it.
        return builder.create();
    }
}
