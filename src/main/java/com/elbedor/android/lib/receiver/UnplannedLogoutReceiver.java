package com.elbedor.android.lib.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.notifications.NotificationManager;
import com.elbedor.android.lib.ui.activities.MapActivity;

public class UnplannedLogoutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.v("UnplannedLogoutReceiver.onReceive(" + intent + ")");

        String title = context.getString(R.string.force_logout_dialog_title);
        String message = context.getString(R.string.force_logout_dialog_text);

        String url = new Uri.Builder()
                .scheme(context.getString(R.string.gradle_deep_link_scheme)).authority("login").build()
                .toString();
        Intent dialogIntent = MapActivity.getShowPopupIntent(context,
                title,
                message,
                context.getString(R.string.cancel),
                context.getString(R.string.login_verb),
                url,
                null);

        dialogIntent.putExtra("app_launch_trigger", "force_logout_notitfication");

        int appUsageActivityCount = CityMaps2GoApplication.get().getAppUsageActivityCount();
        if (appUsageActivityCount == 0) {
            // Request code 0 with FLAG_UPDATE_CURRENT makes a repeated logout refresh the same
            // PendingIntent, and the fixed notification ID replaces any earlier logout
            // notification.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = NotificationManager.build(context, NotificationManager.NotificationChannelSpec.DEFAULT)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setAutoCancel(true);
            NotificationManager.getInstance(context).notify(Const.FORCE_LOGOUT_NOTIFICATION_ID, builder.build());
        } else {
            // A receiver's Context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK; setFlags also replaces any flags the popup intent already
            // had.
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialogIntent);
        }
    }
}
