/*
 * Uploads the hub user's events as a sync-adapter run. It checks the stored hub user info, then
 * schedules one upload task on the inherited sync executor and broadcasts that a sync started. It
 * then blocks the sync thread until the task returned by the base class's getFinalTask completes.
 * The remaining overrides supply the debug notification text, decide whether it is shown, name its
 * channel and give the tracking event name.
 */
package com.elbedor.android.lib.hub.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import bolts.Task;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncEventsCallable;
import com.elbedor.android.lib.notifications.NotificationManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class EventSyncAdapter extends ElbedorSyncAdapter {

    /**
     * Delegates with parallel syncs disabled.
     */
    public EventSyncAdapter(Context context, boolean autoInitialize) {
        this(context, autoInitialize, false);
    }

    public EventSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        super.onPerformSync(account, extras, authority, provider, syncResult);

        ElbedorHub elbedorHub = ElbedorHub.getInstance(getContext());
        ElbedorHub.HubUserInfo userInfo = elbedorHub.getHubUserInfo();
        // The context is built before the user check so its log token can tag the error line; null
        // fills the second slot, where HubSyncAdapter passes itself.
        SyncContext context = new SyncContext(this, null, userInfo, syncCancellationTokenSource);
        final String logToken = context.getLogToken();

        // A missing user, an empty access token or user id 0 ends the sync before any task is
        // scheduled or the started broadcast is sent.
        if (userInfo == null || StringHelper.isEmpty(userInfo.accessToken) || userInfo.userId == 0) {
            Logger.e("EventSyncAdapter.onPerformSync(" + logToken + ")", "not starting sync because of invalid HubUserInfo: " + userInfo);
            return;
        }

        // Read only for logging; the same single upload task runs whatever its value.
        final boolean uploadOnly = extras.getBoolean("upload", false);

        Logger.i("EventSyncAdapter.onPerformSync(" + logToken + ")", "starting sync: account: " + account.name + " authority: " + authority + " extras: " + extras.toString()
                + " uploadOnly: " + uploadOnly
                + " userId: " + userInfo.userId
        );

        List<Task<Void>> tasks = new ArrayList<>();
        Task<Void> syncTask = Task.call(new UpSyncEventsCallable(context), syncExecutor);
        tasks.add(syncTask);
        Context context2 = getContext();
        if (context2 != null) {
            context2.sendBroadcast(new Intent("com.elbedor.android.sync_started")
                    .putExtra("account", account)
                    .putExtra("authority", authority));
        }

        Task<Void> finalTask = getFinalTask(account, extras, authority, syncResult, tasks, context);

        // waitForCompletion can throw on interrupt, so the loop swallows it and waits again;
        // returning early would let the sync framework treat the sync as over while the upload
        // still runs.
        while (!finalTask.isCompleted()) {
            try {
                finalTask.waitForCompletion();
            } catch (InterruptedException e) {
                //keep waiting until the sync is done
            }
        }
    }

    @Override
    protected String getDebugNotificationMessage(Bundle extras) {
        // Missing extras print as null, e.g. empty extras give "caller=null, uploadOnly=false,
        // reason=null".
        return "caller=" + extras.getString("caller") + ", uploadOnly=" + extras.getBoolean("upload", false) + ", reason=" + extras.getString("reason");
    }

    @Override
    protected boolean shouldSendDebugLocalNotification() {
        UserPropertyManager userPropertyManager = UserPropertyManager.getInstance();
        return userPropertyManager != null && userPropertyManager.has("DEBUG_SHOW_EVENT_SYNC_NOTIFICATIONS");
    }

    @Override
    protected NotificationManager.NotificationChannelSpec getNotificationChannelSpec() {
        return NotificationManager.NotificationChannelSpec.DEBUG_EVENTSYNC;
    }

    @Nonnull
    @Override
    protected String getTrackingEventName() {
        return "Event_sync";
    }
}
