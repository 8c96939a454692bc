/*
 * Follows a sync for one authority through sync-started and sync-finished broadcasts rather than
 * the ContentResolver listener, and posts the callbacks to the main thread. registerObserver
 * builds the observer and registers its receiver. Each broadcast must pass the hub's authority
 * check. A start sets ACTIVE. A finish reports the "sync_succeeded" extra, which is false when
 * absent, and first posts a start if none was seen. A single-use observer unregisters after the
 * first finish.
 */
package com.elbedor.android.lib.hub.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.ElbedorHub;

public class SyncObserver {
    private final SyncCallback mCallback;
    private SyncState mSyncState;
    private final Handler mHandler;
    private final BroadcastReceiver mReceiver;

    public static SyncObserver registerObserver(Context context, String authority, SyncCallback callback, boolean singleUse) {
        SyncObserver observer = new SyncObserver(authority, callback, singleUse);
        observer.register(context);
        return observer;
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elbedor.android.sync_started");
        filter.addAction("com.elbedor.android.sync_finished");
        // From Android 13 (TIRAMISU) a receiver must be registered with its export flag; older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // the sync broadcasts come from the sync adapters of every Elbedor app
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, filter);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * swallowing it makes a second unregister, or one after a single-use removal, harmless.
     */
    public void unregister(Context context) {
        try {
            context.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {}
    }

    private SyncObserver(final String authority, SyncCallback callback, final boolean singleUse) {
        mCallback = callback;
        mSyncState = SyncState.NONE;
        mHandler = new Handler(Looper.getMainLooper());
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that fail the hub's check for this authority are dropped before any
                // state change.
                if (!ElbedorHub.getInstance(context).verifySyncBroadcastForAuthority(intent, authority)) return;

                final String action = intent.getAction();
                if (action == null) return;

                switch (action) {
                    case "com.elbedor.android.sync_started":
                        Logger.v("SyncObserver.onReceive()", "" + Integer.toHexString(hashCode()) + " authority: " + authority + ", sync started, currentStatus " + mSyncState + ", will set to " + SyncState.ACTIVE);
                        mSyncState = SyncState.ACTIVE;
                        onSyncStarted();
                        break;
                    case "com.elbedor.android.sync_finished":
                        Logger.v("SyncObserver.onReceive()", "" + Integer.toHexString(hashCode()) + " authority: " + authority + ", sync finished, currentStatus " + mSyncState + ", will set to " + SyncState.FINISHED);

                        // Example: a finish received in NONE posts onSyncStarted then
                        // onSyncFinished, so the callback always sees a start before a finish.
                        if (mSyncState != SyncState.ACTIVE) {
                            onSyncStarted();
                        }
                        mSyncState = SyncState.FINISHED;
                        onSyncFinished(intent.getBooleanExtra("sync_succeeded", false));

                        if (singleUse) {
                            unregister(context);
                        }

                        break;
                }
            }
        };
    }

    private void runCallback(Runnable r) {
        mHandler.post(r);
    }

    private void onSyncStarted() {
        runCallback(new Runnable() {
            @Override
            public void run() {
                mCallback.onSyncStarted();
            }
        });
    }

    private void onSyncFinished(final boolean success) {
        runCallback(new Runnable() {
            @Override
            public void run() {
                mCallback.onSyncFinished(success);
            }
        });
    }

    /**
     * Unlike the legacy observer there is no pending state, because the broadcasts only report
     * start and finish.
     */
    private enum SyncState {
        NONE,
        ACTIVE,
        FINISHED
    }
}
