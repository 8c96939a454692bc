/*
 * Receives Firebase Cloud Messaging messages and schedules delayed hub and event syncs that the
 * data payload asks for. Unless the payload marks the message silent, it also posts a notification
 * that opens AppLaunchActivity. onMessageReceived hands the data map to the private
 * handleSyncExtras, which turns each requested sync into a PendingIntent from DelayedSyncService
 * and registers it with AlarmManager after a random delay. The public Bundle overload lets other
 * callers feed the same keys through that path. Notification text, title, deep link and channel
 * each come from the notification payload first, then fall back to data-payload keys or defaults.
 */
package com.elbedor.android.lib.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.notifications.NotificationManager;
import com.elbedor.android.lib.ui.activities.AppLaunchActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ElbedorFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Data-payload key whose value is parsed as a Uri and set as the launch intent's data, used
     * only when the notification payload carries no link.
     */
    public static final String PARAM_DEEPLINK = "DEEPLINK";
    /**
     * Only the string "true", in any case, makes a message silent; a missing or other value leaves
     * it shown.
     */
    public final static String PARAM_SILENT_BOOLEAN = "silent";

    private static final String PARAM_MESSAGE = "message";

    private static final String PARAM_TITLE = "title";
    /**
     * Data keys read by handleSyncExtras; every value arrives as a string and is parsed either as
     * a boolean (false when absent or not "true") or as a long giving a maximum delay in seconds.
     */
    private final static String PARAM_DO_HUB_SYNC_BOOLEAN = "do_hub_sync";
    private final static String PARAM_HUB_SYNC_UPLOAD_ONLY_BOOLEAN = "hub_sync_upload_only";
    private final static String PARAM_HUB_SYNC_PROFILE_ONLY_BOOLEAN = "hub_sync_profile_only";
    private final static String PARAM_HUB_SYNC_CALLER_STRING = "hub_sync_caller";
    private final static String PARAM_HUB_SYNC_RANDOM_DELAY_SECONDS = "hub_sync_random_delay_seconds";
    /**
     * Caller name used for both hub and event syncs when the payload names none.
     */
    private final static String DEFAULT_HUB_SYNC_CALLER = "push_notification";
    private final static String PARAM_DO_EVENT_SYNC_BOOLEAN = "do_event_sync";
    private final static String PARAM_EVENT_SYNC_CALLER_STRING = "event_sync_caller";
    private final static String PARAM_EVENT_SYNC_RANDOM_DELAY_SECONDS = "event_sync_random_delay_seconds";

    private AlarmManager alarmManager;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        final Map<String, String> payload = message.getData();
        Logger.v("ElbedorFirebaseMessagingService.onMessageReceived(" + message.getFrom() + ", " + payload + ")");
        // Throwable is caught so a bad payload is logged rather than thrown out of the service; if
        // scheduling a sync throws, the notification for that message is skipped.
        try {
            boolean silent = false;
            if (payload != null) {
                if (Boolean.parseBoolean(payload.get(PARAM_SILENT_BOOLEAN))) {
                    silent = true;
                }
            }
            // Syncs are scheduled even for silent messages, so a push can start background work
            // without showing anything.
            handleSyncExtras(this, payload);
            if (!silent) {
                showNotification(message);
            }
        } catch (Throwable e) {
            Logger.e("ElbedorFirebaseMessagingService.onMessageReceived()", e);
        }
    }

    @Override
    public void onNewToken(String s) {
    }

    /**
     * Copies just the eight sync keys from the Bundle as strings; missing keys go in as null,
     * which the parsing below treats as false or as a zero delay.
     */
    public static void handleSyncExtras(Context context, Bundle bundle) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(PARAM_DO_HUB_SYNC_BOOLEAN, bundle.getString(PARAM_DO_HUB_SYNC_BOOLEAN));
        map.put(PARAM_HUB_SYNC_UPLOAD_ONLY_BOOLEAN, bundle.getString(PARAM_HUB_SYNC_UPLOAD_ONLY_BOOLEAN));
        map.put(PARAM_HUB_SYNC_PROFILE_ONLY_BOOLEAN, bundle.getString(PARAM_HUB_SYNC_PROFILE_ONLY_BOOLEAN));
        map.put(PARAM_HUB_SYNC_CALLER_STRING, bundle.getString(PARAM_HUB_SYNC_CALLER_STRING));
        map.put(PARAM_HUB_SYNC_RANDOM_DELAY_SECONDS, bundle.getString(PARAM_HUB_SYNC_RANDOM_DELAY_SECONDS));
        map.put(PARAM_DO_EVENT_SYNC_BOOLEAN, bundle.getString(PARAM_DO_EVENT_SYNC_BOOLEAN));
        map.put(PARAM_EVENT_SYNC_CALLER_STRING, bundle.getString(PARAM_EVENT_SYNC_CALLER_STRING));
        map.put(PARAM_EVENT_SYNC_RANDOM_DELAY_SECONDS, bundle.getString(PARAM_EVENT_SYNC_RANDOM_DELAY_SECONDS));
        handleSyncExtras(context, map);
    }

    private static void handleSyncExtras(Context context, Map<String, String> data) {
        // Hub and event syncs are checked independently, so one message can schedule both.
        if (data != null && Boolean.parseBoolean(data.get(PARAM_DO_HUB_SYNC_BOOLEAN))) {
            String caller = data.get(PARAM_HUB_SYNC_CALLER_STRING);
            if (caller == null) {
                caller = DEFAULT_HUB_SYNC_CALLER;
            }
            boolean uploadOnly = Boolean.parseBoolean(data.get(PARAM_HUB_SYNC_UPLOAD_ONLY_BOOLEAN));
            boolean profileOnly = Boolean.parseBoolean(data.get(PARAM_HUB_SYNC_PROFILE_ONLY_BOOLEAN));
            long maxDelaySeconds = 0;
            try {
                // A missing or non-numeric value throws NumberFormatException, which is logged and
                // reported while the delay stays 0, so the sync is still scheduled, just without
                // delay.
                maxDelaySeconds = Long.parseLong(data.get(PARAM_HUB_SYNC_RANDOM_DELAY_SECONDS));
            } catch (Throwable e) {
                Logger.e("ElbedorFirebaseMessagingService.onMessageReceived()", e);
                TrackingManager.getInstance().logException(e);
            }
            schedulePendingIntent(context, DelayedSyncService.getHubSyncIntent(context, caller, uploadOnly, profileOnly), maxDelaySeconds);
        }
        if (data != null && Boolean.parseBoolean(data.get(PARAM_DO_EVENT_SYNC_BOOLEAN))) {
            String caller = data.get(PARAM_EVENT_SYNC_CALLER_STRING);
            if (caller == null) {
                // Event syncs with no caller also fall back to the hub default.
                caller = DEFAULT_HUB_SYNC_CALLER;
            }
            long maxDelaySeconds = 0;
            try {
                maxDelaySeconds = Long.parseLong(data.get(PARAM_EVENT_SYNC_RANDOM_DELAY_SECONDS));
            } catch (Throwable e) {
                Logger.e("ElbedorFirebaseMessagingService.onMessageReceived()", e);
                TrackingManager.getInstance().logException(e);
            }
            schedulePendingIntent(context, DelayedSyncService.getEventSyncIntent(context, caller), maxDelaySeconds);
        }
    }

    private void showNotification(RemoteMessage message) {
        final RemoteMessage.Notification notification = message.getNotification();
        final Map<String, String> data = message.getData();

        final String contentText = getContentText(notification, data);
        // Covers both a null text and an empty string; the title and link are only resolved when
        // there is text.
        if (TextUtils.isEmpty(contentText)) {
            // no text to be shown
            return;
        }
        final String contentTitle = getContentTitle(notification, data);
        final Uri deepLink = getDeepLink(notification, data);

        // CLEAR_TOP closes activities above an existing AppLaunchActivity in its task instead of
        // stacking another instance on top.
        Intent intent = new Intent(ElbedorFirebaseMessagingService.this, AppLaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (deepLink != null) {
            intent.setData(deepLink);
        }

        // ONE_SHOT lets the PendingIntent be sent only once; IMMUTABLE keeps the receiver from
        // filling in the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = NotificationManager.getInstance(this);
        Notification no = NotificationManager.build(this, getChannel(notification, data))
                .setContentTitle(contentTitle == null ? getString(R.string.app_name) : contentTitle)
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.elbedor_red))
                .setStyle(new Notification.BigTextStyle().bigText(contentText))
                .build();

        // Every push notification is posted with this same fixed id.
        notificationManager.notify(196608, no);
    }

    @Nullable
    private String getContentText(RemoteMessage.Notification notification, Map<String, String> data) {
        // notification payload
        String contentText = notification != null ? notification.getBody() : null;

        // data payload
        if ((contentText == null) && (data != null)) {
            // The data key is consulted only when the notification payload has no body; an empty
            // body is kept and then makes showNotification return.
            contentText = data.get(PARAM_MESSAGE);
        }
        return contentText;
    }

    @Nullable
    private String getContentTitle(RemoteMessage.Notification notification, Map<String, String> data) {
        // Same precedence as the text: notification title first, then the data "title" key; a null
        // result leads to the app name.
        String contentTitle = notification != null ? notification.getTitle() : null;
        if ((contentTitle == null) && (data != null)) {
            contentTitle = data.get(PARAM_TITLE);
        }
        return contentTitle;
    }

    @Nullable
    private Uri getDeepLink(RemoteMessage.Notification notification, Map<String, String> data) {
        Uri deepLink = notification != null ? notification.getLink() : null;
        if ((deepLink == null) && (data != null)) {
            String deepLinkString = data.get(PARAM_DEEPLINK);
            try {
                // A parse error is logged and leaves the deep link null, so the notification still
                // opens the app, just without data.
                deepLink = Uri.parse(deepLinkString);
            } catch (Exception e) {
                Logger.e("Couldn't parse deep link url.", e);
            }
        }
        return deepLink;
    }

    private NotificationManager.NotificationChannelSpec getChannel(RemoteMessage.Notification notification,
                                                                   Map<String, String> data) {
        String channelId = notification != null ? notification.getChannelId() : null;
        NotificationManager.NotificationChannelSpec channel = null;
        // An id from the notification payload is mapped to a known channel spec; no id, or one
        // getById does not resolve, falls back to PROMOTIONS.
        if (channelId != null) {
            channel = NotificationManager.NotificationChannelSpec.getById(getResources(), channelId);
        }

        if (channel == null) {
            channel = NotificationManager.NotificationChannelSpec.PROMOTIONS;
        }
        return channel;
    }

    /**
     * Schedules a PendingIntent via AlarmManager.
     * Param maxDelaySeconds creates a random delay of 0-maxDelaySeconds seconds which is added to the Alarm.
     * Always uses non-wakeup elapsed-realtime alarms.
     */
    private static void schedulePendingIntent(Context context, PendingIntent pendingIntent, long maxDelaySeconds) {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // Removes any alarm already registered for a matching PendingIntent, so a repeated
            // push reschedules the sync instead of keeping an earlier trigger time.
            am.cancel(pendingIntent);
            // Seconds become milliseconds before the random delay is drawn: maxDelaySeconds 30
            // gives a delay from 0 to 29999 ms, and 0 or less schedules at the current elapsed
            // time.
            long delay = nextPositiveLong(maxDelaySeconds * 1000);
            // ELAPSED_REALTIME counts from boot, so wall-clock changes do not move the alarm;
            // being non-wakeup, it fires once the device is next awake.
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, pendingIntent);
        }
    }

    private static long nextPositiveLong(long max) {
        if (max <= 0) {
            return 0;
        } else {
            // The remainder keeps the result below max: with max 30000, a draw of 123456 gives
            // 3456.
            return Math.abs(new Random().nextLong()) % max;
        }
    }
}
