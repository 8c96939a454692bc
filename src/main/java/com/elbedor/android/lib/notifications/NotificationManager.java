/*
 * Wraps the system notification service in one lazily created shared instance. Its first creation,
 * on Android O and later, registers a notification channel for each channel spec, leaving out
 * internal-only debug channels in release builds. notify and cancel forward to the system service
 * and do nothing if it could not be obtained. build hands out a notification builder tied to a
 * channel, swapping internal-only specs for DEFAULT in release builds so the builder names only
 * channels that were registered.
 */
package com.elbedor.android.lib.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;

import java.util.ArrayList;
import java.util.List;

public class NotificationManager {

    /**
     * Each constant pairs string resource ids for the channel id, display name and description
     * with an internal-only flag and an importance level; the channel id is a resource string, so
     * registration, building and lookup all resolve it through resources.
     */
    public enum NotificationChannelSpec {

        // debug channels
        DEBUG_HUBSYNC(R.string.notification_channel_debug_hubsync, true, R.string.notification_channel_debug_hubsync_name, R.string.notification_channel_debug_hubsync_description, NotificationChannelImportance.IMPORTANCE_LOW),
        DEBUG_EVENTSYNC(R.string.notification_channel_debug_eventsync, true, R.string.notification_channel_debug_eventsync_name, R.string.notification_channel_debug_eventsync_description, NotificationChannelImportance.IMPORTANCE_LOW),
        DEBUG_LOCATION(R.string.notification_channel_debug_location, true, R.string.notification_channel_debug_location_name, R.string.notification_channel_debug_location_description, NotificationChannelImportance.IMPORTANCE_LOW),

        // regular channels
        MAPS(R.string.notification_channel_maps, false, R.string.notification_channel_maps_name, R.string.notification_channel_maps_description, NotificationChannelImportance.IMPORTANCE_LOW),
        PROMOTIONS(R.string.notification_channel_promotions, false, R.string.notification_channel_promotions_name, R.string.notification_channel_promotions_description, NotificationChannelImportance.IMPORTANCE_DEFAULT),

        /**
         * build falls back to this channel for internal-only specs in release builds, so it must
         * stay non-internal to be registered there.
         */
        DEFAULT(R.string.notification_channel_default, false, R.string.notification_channel_default_name, R.string.notification_channel_default_description, NotificationChannelImportance.IMPORTANCE_HIGH);

        private int id;
        /**
         * When true the channel is neither registered nor used in release builds.
         */
        private boolean internalOnly;
        private int name;
        private int description;
        private NotificationChannelImportance importance;

        NotificationChannelSpec(final int id, final boolean internalOnly, final int name, final int description, final NotificationChannelImportance importance) {
            this.id = id;
            this.internalOnly = internalOnly;
            this.name = name;
            this.description = description;
            this.importance = importance;
        }

        /**
         * Scans all specs and returns the first whose resolved channel id string equals
         * backendChannelId; returns null when nothing matches, including when backendChannelId is
         * null, so callers must handle null.
         */
        public static NotificationChannelSpec getById(final Resources resources, final String backendChannelId) {

            for (final NotificationChannelSpec notificationChannelSpec : values()) {
                if (resources.getString(notificationChannelSpec.id).equals(backendChannelId)) {
                    return notificationChannelSpec;
                }
            }

            return null;
        }
    }

    /**
     * Maps each level onto the platform importance constant of the same name; getImportance is
     * only called inside the API 26 branch of the constructor.
     */
    private enum NotificationChannelImportance {

        IMPORTANCE_NONE,
        IMPORTANCE_MIN,
        IMPORTANCE_LOW,
        IMPORTANCE_DEFAULT,
        IMPORTANCE_HIGH,
        IMPORTANCE_MAX;

        public int getImportance() {

            switch (this) {

                case IMPORTANCE_NONE:
                    return android.app.NotificationManager.IMPORTANCE_NONE;
                case IMPORTANCE_MIN:
                    return android.app.NotificationManager.IMPORTANCE_MIN;
                case IMPORTANCE_LOW:
                    return android.app.NotificationManager.IMPORTANCE_LOW;
                case IMPORTANCE_DEFAULT:
                    return android.app.NotificationManager.IMPORTANCE_DEFAULT;
                case IMPORTANCE_HIGH:
                    return android.app.NotificationManager.IMPORTANCE_HIGH;
                case IMPORTANCE_MAX:
                    return android.app.NotificationManager.IMPORTANCE_MAX;
                // None of the six constants reaches this branch.
                default:
                    return android.app.NotificationManager.IMPORTANCE_DEFAULT;
            }
        }
    }

    private final android.app.NotificationManager notificationManager;
    /**
     * Created by the first getInstance call and reused after that, so only that first context is
     * used to fetch the service and the channel strings.
     */
    private static NotificationManager instance;

    public static NotificationManager getInstance(final Context context) {

        if (instance == null) {
            instance = new NotificationManager(context);
        }

        return instance;
    }

    private NotificationManager(final Context context) {

        notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the service no channels are set up, and notify and cancel become no-ops.
        if (notificationManager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Any build type other than "release" also registers the internal-only channels.
            final boolean isRelease = "release".equals(ElbedorBuildConfig.getBuildType());

            final List<NotificationChannel> channelList = new ArrayList<>();
            for (final NotificationChannelSpec notificationChannelSpec : NotificationChannelSpec.values()) {

                // Skips a spec only when it is internal-only and this is a release build; for
                // example DEBUG_HUBSYNC is skipped in release while MAPS is always registered.
                if (!notificationChannelSpec.internalOnly || !isRelease) {

                    final NotificationChannel notificationChannel = new NotificationChannel(
                            context.getString(notificationChannelSpec.id),
                            context.getString(notificationChannelSpec.name),
                            notificationChannelSpec.importance.getImportance()
                    );

                    notificationChannel.setDescription(context.getString(notificationChannelSpec.description));

                    channelList.add(notificationChannel);
                }
            }

            notificationManager.createNotificationChannels(channelList);
        }
    }

    public void notify(final int id, final Notification notification) {

        if (notificationManager == null) {
            return;
        }

        notificationManager.notify(id, notification);
    }

    public void cancel(final int id) {

        if (notificationManager == null) {
            return;
        }

        notificationManager.cancel(id);
    }

    /**
     * The returned builder names a channel that exists only after the constructor has registered
     * it, so on O and later getInstance should have run before a notification built here is
     * posted.
     */
    public static Notification.Builder build(final Context context, final NotificationChannelSpec notificationChannelSpec) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            final boolean isRelease = "release".equals(ElbedorBuildConfig.getBuildType());
            
            final NotificationChannelSpec resolvedNotificationChannelSpec; 
            // Same rule as registration: in a release build DEBUG_LOCATION, for example, resolves
            // to DEFAULT.
            if (notificationChannelSpec.internalOnly && isRelease) {
                resolvedNotificationChannelSpec = NotificationChannelSpec.DEFAULT;
            }
            else {
                resolvedNotificationChannelSpec = notificationChannelSpec;
            }

            return new Notification.Builder(context, context.getString(resolvedNotificationChannelSpec.id));
        } else {
            // Before Android O channels do not exist, so the builder is created without one.
            return new Notification.Builder(context);
        }
    }
}
