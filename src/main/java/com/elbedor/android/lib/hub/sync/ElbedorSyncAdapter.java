/*
 * Base class for the app's Android sync adapters. It gives sync work a content resolver, a
 * preference helper and a shared worker pool, and it blocks each sync until app initialisation
 * reports success. getFinalTask waits for a set of Bolts tasks and then reports the outcome:
 * content URI notifications, post-process runnables, a result broadcast, an optional debug
 * notification and a tracking event. Each onPerformSync installs a fresh cancellation token
 * source, which onSyncCanceled cancels. Subclasses supply the tracking event name, the
 * notification text and channel, and whether to notify at all.
 */
package com.elbedor.android.lib.hub.sync;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorAppLaunchInit;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.concurrency.NamedThreadFactory;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.sync.exceptions.HubSyncTimeoutException;
import com.elbedor.android.lib.notifications.NotificationManager;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.AppLaunchActivity;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ElbedorSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Value recorded under the syncExtra_reason and syncExtra_caller tracking keys when the sync
     * extras do not supply one.
     */
    protected static final String EXTRA_VALUE_UNSPECIFIED = "unspecified";
    /**
     * Extras key whose value reaches tracking as syncExtra_caller through the extras copy in
     * getFinalTask; when it is absent, EXTRA_VALUE_UNSPECIFIED is used instead.
     */
    public static final String EXTRA_CALLER = "caller";

    /**
     * Null until the first onPerformSync, then replaced on every sync, so onSyncCanceled always
     * cancels the most recently started sync's source.
     */
    protected CancellationTokenSource syncCancellationTokenSource;

    protected final ContentResolver mContentResolver;
    protected final PreferenceHelper mPreferenceHelper;

    /**
     * Shared by the sync callables, which submit one task per downloaded row here and then wait on
     * each task.
     */
    protected final ExecutorService syncExecutor;

    protected ElbedorSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);

        mContentResolver = context.getContentResolver();
        mPreferenceHelper = PreferenceHelper.getInstance(context);

        // Per ThreadPoolExecutor rules, the pool holds 10 threads until the 10000-slot queue is
        // full, and only then grows toward 30. Once 30 threads are busy and the queue is full,
        // CallerRunsPolicy runs the task on the submitting thread. Threads above 10 exit after 2
        // idle minutes.
        syncExecutor = new ThreadPoolExecutor(10, 30, 2L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(10000), new NamedThreadFactory("sync-worker-%1$d"), new ThreadPoolExecutor.CallerRunsPolicy());
    }

    public ContentResolver getContentResolver() {
        return mContentResolver;
    }

    public PreferenceHelper getPreferenceHelper() {
        return mPreferenceHelper;
    }

    public ExecutorService getSyncExecutor() {
        return syncExecutor;
    }

    /**
     * Cancels the sync in progress by cancelling its cancellation token.
     */
    @Override
    public void onSyncCanceled() {
        if (syncCancellationTokenSource != null) {
            syncCancellationTokenSource.cancel();
        }
    }

    /**
     * DownSyncListPlacesCallable calls this when a place is not found locally; this base version
     * throws, so a subclass must override it before that path can be reached.
     */
    public Place getPersistedPlace(Long uniqueId, Long hubPlaceId, SyncContext syncContext) {
        throw new java.lang.UnsupportedOperationException("not implemented");
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // The source is created before the possibly long wait for app init, so a cancel that
        // arrives during init already targets this sync.
        syncCancellationTokenSource = new CancellationTokenSource();

        Boolean initState = null;
        ElbedorAppLaunchInit.AppLaunchInitFuture future = new ElbedorAppLaunchInit.AppLaunchInitFuture();
        // init yields the outcome directly, or null, in which case the outcome arrives later
        // through the future.
        initState = ElbedorAppLaunchInit.init(future);

        if (initState == null) {
            try {
                // An interrupt does not end the wait; only a result or another throwable leaves
                // the loop.
                while (true) {
                    try {
                        initState = future.get();
                        break;
                    } catch (InterruptedException e) {
                        // ignore and retry
                    }
                }
            } catch (Throwable e) {
                // initState stays null here, so the check below treats the failure the same as an
                // init that returned false.
                Logger.e(getClass().getSimpleName() + ".onPerformSync", e);
            }
        }

        // If init failed or produced no result, the whole process is terminated with status 1, not
        // just this sync.
        if (initState == null || !initState) {
            Logger.e(getClass().getSimpleName() + ".onPerformSync", "App init failed");
            System.exit(1);
        }
    }

    /**
     * Returns a task that completes after every task in listOfTasks has finished and the outcome
     * has been reported; a runnable or broadcast that throws inside the continuation faults the
     * returned task.
     */
    protected Task<Void> getFinalTask(final Account account, final Bundle extras, final String authority,
                                    final SyncResult syncResult, Collection<? extends Task<Void>> listOfTasks,
                                    final SyncContext syncContext) {
        // continueWith runs whether the combined task succeeded, faulted or was cancelled, so
        // reporting happens in every case.
        return Task.whenAllResult(listOfTasks).continueWith(new Continuation<List<Void>, Void>() {
            @Override
            public Void then(Task<List<Void>> tasks) throws Exception {
                for (Uri uri : syncContext.getContentUris()) {
                    Logger.d(ElbedorSyncAdapter.this.getClass().getSimpleName() + ".onPerformSync" + "(" + syncContext.getLogToken() + ")", "Notifying URI=" + uri);
                    // notifyChange is passed syncToNetwork false, so these notifications do not
                    // request another upload sync.
                    mContentResolver.notifyChange(SyncUtilities.setUriAsCalledFromSyncAdapter(uri), null, false);
                }

                // The post-process runnables run after the URI notifications and before the
                // outcome is classified; if one throws, the broadcast and tracking below are
                // skipped.
                for (Runnable postProcessRunnable : syncContext.getPostProcessRunnables()) {
                    postProcessRunnable.run();
                }

                // Measured from the SyncContext's start time, so the duration covers the whole
                // sync and not only this continuation.
                long durationMs = System.currentTimeMillis() - syncContext.getNow().getTime();

                Intent resultIntent = new Intent("com.elbedor.android.sync_finished");

                Map<String, Object> localyticsValues = new HashMap<String, Object>();
                localyticsValues.put("duration", durationMs);

                String notificationText;

                // Faulted is checked before cancelled, so a set of tasks with any fault is always
                // reported as a failure.
                if (tasks.isFaulted()) {
                    Logger.e(ElbedorSyncAdapter.this.getClass().getSimpleName() + ".onPerformSync" + "(" + syncContext.getLogToken() + ")", "sync failed after " + durationMs + "ms.", tasks.getError());
                    resultIntent.putExtra("sync_succeeded", false);
                    resultIntent.putExtra("sync_failed", true);
                    resultIntent.putExtra("sync_cancelled", false);
                    localyticsValues.put("success_status", "failure");
                    notificationText = ElbedorSyncAdapter.this.getClass().getSimpleName() + " failed";
                } else if (tasks.isCancelled()) {
                    Logger.w(ElbedorSyncAdapter.this.getClass().getSimpleName() + ".onPerformSync" + "(" + syncContext.getLogToken() + ")", "sync was cancelled after " + durationMs + "ms.");
                    // Only a cancellation after more than 570000 ms (9.5 minutes) requests a new
                    // sync with the same extras and logs a HubSyncTimeoutException; shorter
                    // cancellations are only reported.
                    if (durationMs > 570000) {
                        // A long-running sync was cancelled: request a new one and report the timeout.
                        ElbedorHub.getInstance(getContext()).requestSyncForAuthority(authority, extras);

                        TrackingManager.getInstance().logException(new HubSyncTimeoutException("Sync cancelled after " + durationMs + "ms."));
                    }
                    resultIntent.putExtra("sync_succeeded", false);
                    resultIntent.putExtra("sync_failed", false);
                    resultIntent.putExtra("sync_cancelled", true);
                    localyticsValues.put("success_status", "cancel");
                    notificationText = ElbedorSyncAdapter.this.getClass().getSimpleName() + " cancelled";
                } else {
                    Logger.i(ElbedorSyncAdapter.this.getClass().getSimpleName() + ".onPerformSync" + "(" + syncContext.getLogToken() + ")", "sync finished after " + durationMs + "ms.");
                    resultIntent.putExtra("sync_succeeded", true);
                    resultIntent.putExtra("sync_failed", false);
                    resultIntent.putExtra("sync_cancelled", false);
                    localyticsValues.put("success_status", "success");
                    notificationText = ElbedorSyncAdapter.this.getClass().getSimpleName() + " completed";
                }

                Context context = getContext();
                // Without a context, the broadcast and debug notification are skipped, but the
                // tracking event below is still sent.
                if (context != null) {
                    resultIntent.putExtra("sync_result", syncResult);
                    resultIntent.putExtra("account", account);
                    resultIntent.putExtra("authority", authority);

                    context.sendBroadcast(resultIntent);

                    sendDebugLocalNotification(context, notificationText + " (" + durationMs + "ms)", getDebugNotificationMessage(extras));
                }


                // Each non-null extra is stored as its toString() value; for example, an expedited
                // extra of true becomes "syncExtra_expedited" = "true".
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value != null) {
                        localyticsValues.put("syncExtra_" + key, value.toString());
                    }
                }
                // The defaults are added after the real extras, and existing keys win, so only
                // keys that are missing get a placeholder.
                addDefaultTrackingParameters(localyticsValues);

                TrackingManager.getInstance().tagEventWithTarget(TrackingManager.FLAG_SINK_FIREBASE, getTrackingEventName(), localyticsValues);

                return null;
            }
        });
    }

    /**
     * Mutates and returns the same map; a key that is already present keeps its value even when
     * that value is null, because containsKey is used.
     */
    protected Map<String, Object> addToMapIfNotPresent(Map<String, Object> localyticsValues, String key, Object value) {
        if (!localyticsValues.containsKey(key)) {
            localyticsValues.put(key, value);
        }

        return localyticsValues;
    }

    /**
     * Makes sure that all valid sync extras are in the map, using false to represent values that aren't present.
     */
    protected Map<String, Object> addDefaultTrackingParameters(Map<String, Object> localyticsValues) {
        // Missing flags are recorded as Boolean false, while flags that were present arrive from
        // getFinalTask as strings such as "true".
        Boolean notPresent = false;

        addToMapIfNotPresent(localyticsValues, "syncExtra_expedited", notPresent);
        addToMapIfNotPresent(localyticsValues, "syncExtra_require_charging", notPresent);

        addToMapIfNotPresent(localyticsValues, "syncExtra_ignore_settings", notPresent);
        addToMapIfNotPresent(localyticsValues, "syncExtra_ignore_backoff", notPresent);
        addToMapIfNotPresent(localyticsValues, "syncExtra_do_not_retry", notPresent);
        addToMapIfNotPresent(localyticsValues, "syncExtra_force", notPresent);

        addToMapIfNotPresent(localyticsValues, "syncExtra_upload", notPresent);
        addToMapIfNotPresent(localyticsValues, "syncExtra_deletions_override", notPresent);
        addToMapIfNotPresent(localyticsValues, "syncExtra_discard_deletions", notPresent);
        addToMapIfNotPresent(localyticsValues, "syncExtra_initialize", notPresent);

        addToMapIfNotPresent(localyticsValues, "syncExtra_reason", EXTRA_VALUE_UNSPECIFIED);
        addToMapIfNotPresent(localyticsValues, "syncExtra_caller", EXTRA_VALUE_UNSPECIFIED);

        return localyticsValues;
    }

    /**
     * Used as the name of the tracking event sent at the end of every sync.
     */
    protected abstract String getTrackingEventName();

    protected abstract String getDebugNotificationMessage(Bundle extras);

    /**
     * When this returns false, sendDebugLocalNotification does nothing and the stored notification
     * counter is not advanced.
     */
    protected abstract boolean shouldSendDebugLocalNotification();

    protected abstract NotificationManager.NotificationChannelSpec getNotificationChannelSpec();

    /**
     * Posts a debug notification that opens AppLaunchActivity. Each call uses a new id, so earlier
     * notifications stay visible rather than being replaced.
     */
    protected void sendDebugLocalNotification(Context context, String notificationTitle, String notificationText) {
        if (!shouldSendDebugLocalNotification()) {
            return;
        }

        Intent notificationIntent = new Intent(context, AppLaunchActivity.class);
        notificationIntent.putExtra("app_launch_trigger", "normal");
        // Every notification shares request code 0, so with FLAG_UPDATE_CURRENT they all reuse one
        // PendingIntent whose extras are refreshed.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int debugLastSyncNotifiactionId = mPreferenceHelper.getDebugLastSyncNotifiactionId();
        // Only the low 16 bits of the counter are kept, so ids cycle through 65536 slots. For
        // example, a counter of 0x10005 gives 0x0005 plus DEBUG_SYNC_NOTIFICATION_ID.
        int notificationId = (debugLastSyncNotifiactionId & 0x0000FFFF) + Const.DEBUG_SYNC_NOTIFICATION_ID; // Protected range for sync: 0x00060000 to 0x0006FFFF

        NotificationManager.getInstance(context).notify(notificationId,
                NotificationManager.build(context, getNotificationChannelSpec())
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationText)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setAutoCancel(true)
                        .build());

        // The counter is stored after notify, so the next call gets the next id; masking keeps the
        // id in range even after the int counter overflows.
        mPreferenceHelper.setDebugLastSyncNotifiactionId(debugLastSyncNotifiactionId + 1);
    }
}
