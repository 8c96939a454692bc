/*
 * Runs deferred sync requests that arrive as PendingIntents. The two static factories build
 * service intents: the action selects a hub or events sync, and the extras carry the caller and
 * the flags. onHandleIntent later runs on the IntentService worker thread, maps the action to a
 * content authority and asks ElbedorHub to sync that authority.
 */
package com.elbedor.android.lib.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.database.EventsContract;
import com.elbedor.android.lib.hub.database.HubContract;

public class DelayedSyncService extends IntentService {

    private static final String EXTRA_SYNC_UPLOAD_ONLY_BOOLEAN = "upload_only";
    private static final String EXTRA_SYNC_PROFILE_ONLY_BOOLEAN = "profile_only";
    private static final String EXTRA_SYNC_CALLER_STRING = "caller";
    /**
     * Caller reported when an intent has no caller extra or a null one.
     */
    private static final String DEFAULT_CALLER = "alarm";

    private static final String ACTION_SYNC_HUB = "sync_hub";
    private static final String ACTION_SYNC_EVENTS = "sync_events";

    public static PendingIntent getHubSyncIntent(Context context, String caller, boolean uploadOnly, boolean profileOnly) {
        Intent i = new Intent(context, DelayedSyncService.class);
        i.setAction(ACTION_SYNC_HUB);
        i.putExtra(EXTRA_SYNC_CALLER_STRING, caller);
        i.putExtra(EXTRA_SYNC_UPLOAD_ONLY_BOOLEAN, uploadOnly);
        i.putExtra(EXTRA_SYNC_PROFILE_ONLY_BOOLEAN, profileOnly);
        return makePending(context, i);
    }

    /**
     * Event intents carry only the caller, so both boolean flags read as false when they are
     * handled.
     */
    public static PendingIntent getEventSyncIntent(Context context, String caller) {
        Intent i = new Intent(context, DelayedSyncService.class);
        i.setAction(ACTION_SYNC_EVENTS);
        i.putExtra(EXTRA_SYNC_CALLER_STRING, caller);
        return makePending(context, i);
    }

    /**
     * Both factories use request code 0. PendingIntent matching compares the action but not the
     * extras, so one hub and one event PendingIntent can coexist. A later call of the same kind
     * updates the earlier extras through FLAG_UPDATE_CURRENT.
     */
    private static PendingIntent makePending(Context context, Intent i) {
        return PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public DelayedSyncService() {
        super("DelayedSyncService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an action or without extras are dropped; intents from the factories
        // always carry at least the caller extra.
        if (intent != null && intent.getAction() != null && intent.getExtras() != null) {
            boolean uploadOnly = intent.getBooleanExtra(EXTRA_SYNC_UPLOAD_ONLY_BOOLEAN, false);
            boolean profileOnly = intent.getBooleanExtra(EXTRA_SYNC_PROFILE_ONLY_BOOLEAN, false);
            String caller = intent.getExtras().getString(EXTRA_SYNC_CALLER_STRING, DEFAULT_CALLER);

            String authority = null;
            switch (intent.getAction()) {
                case ACTION_SYNC_HUB:
                    authority = HubContract.getContentAuthority();
                    break;
                case ACTION_SYNC_EVENTS:
                    authority = EventsContract.getContentAuthority();
                    break;
            }
            // An unrecognised action leaves authority null, so no sync is requested.
            if (authority != null) {
                ElbedorHub.getInstance(this).requestSyncForAuthority(this, null, authority, caller, uploadOnly, profileOnly);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
