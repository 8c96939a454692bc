/*
 * Tracks the sync of one account and authority through the ContentResolver status listener, and
 * posts pending, started and finished callbacks to the main thread. registerObserver builds the
 * observer and keeps the listener handle. The framework then calls onStatusChanged for each
 * pending or active change. That method queries the current pending or active status and moves
 * mSyncState forward by enum ordinal only, firing any earlier callbacks that were skipped. A
 * single-use observer removes its listener at the first finish. Otherwise a pending sync after
 * FINISHED starts a new cycle.
 */
package com.elbedor.android.lib.hub.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.os.Handler;
import android.os.Looper;

import com.elbedor.android.lib.Logger;

public class LegacySyncObserver implements SyncStatusObserver {

    private final LegacySyncCallback mCallback;
    private final String mAuthority;
    private final boolean mSingleUse;
    /**
     * Moves only forward by ordinal, except for the reset from FINISHED to PENDING when the
     * observer is not single-use.
     */
    private SyncState mSyncState;
    private final Handler mHandler;
    private Account mAccount;
    /**
     * Token returned by addStatusChangeListener, needed for removal; null until registerObserver
     * stores it.
     */
    private Object mProviderHandle;

    /**
     * Transitions compare ordinals, so the declaration order is part of the logic; reordering the
     * constants changes which notifications are acted on.
     */
    private enum SyncState {
        NONE,
        PENDING,
        PENDING_ACTIVE,
        ACTIVE,
        FINISHED
    }

    public static LegacySyncObserver registerObserver(Account account, String authority, LegacySyncCallback callback, boolean singleUse) {
        LegacySyncObserver observer = new LegacySyncObserver(account, authority, callback, singleUse);
        // One listener covers both pending and active changes, and the mask bit passed back to
        // onStatusChanged tells them apart.
        final Object providerHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, observer);
        observer.setProviderHandle(providerHandle);
        return observer;
    }

    public void unregisterObserver() {
        if (mProviderHandle != null) {
            ContentResolver.removeStatusChangeListener(mProviderHandle);
        }
    }

    private LegacySyncObserver(Account account, String authority, LegacySyncCallback callback, boolean singleUse) {
        mAccount = account;
        mAuthority = authority;
        mCallback = callback;
        mSingleUse = singleUse;
        mSyncState = SyncState.NONE;
        mHandler = new Handler(Looper.getMainLooper());
    }

    private void setProviderHandle(Object o) {
        mProviderHandle = o;
    }

    /**
     * Callbacks run later on the main looper, in the order they were posted, not on the thread
     * that delivered the status change.
     */
    private void runCallback(Runnable r) {
        mHandler.post(r);
    }

    private void onSyncPending() {
        if (mCallback != null) {
            runCallback(new Runnable() {
                @Override
                public void run() {
                    mCallback.onSyncPending();
                }
            });
        }
    }

    private void onSyncStarted() {
        if (mCallback != null) {
            runCallback(new Runnable() {
                @Override
                public void run() {
                    mCallback.onSyncStarted();
                }
            });
        }
    }

    private void onSyncFinished() {
        if (mCallback != null) {
            runCallback(new Runnable() {
                @Override
                public void run() {
                    mCallback.onSyncFinished(true);
                }
            });
        }
    }

    @Override
    public void onStatusChanged(int which) {
        switch (which) {
            case ContentResolver.SYNC_OBSERVER_TYPE_PENDING:
                if (ContentResolver.isSyncPending(mAccount, mAuthority)) {
                    Logger.v("LegacySyncObserver.onStatusChanged()", "" + Integer.toHexString(hashCode()) + " authority: " + mAuthority + ", status pending, sync pending, currentStatus " + mSyncState + ", " + (mSyncState.ordinal() < SyncState.PENDING.ordinal() ? ("will set to " + SyncState.PENDING) : "ignoring."));
                    // Example: a reusable observer at FINISHED that sees a pending sync fires
                    // onSyncPending and returns to PENDING, starting a new cycle; at PENDING or
                    // above otherwise, the change is ignored.
                    if ((!mSingleUse && mSyncState == SyncState.FINISHED) || mSyncState.ordinal() < SyncState.PENDING.ordinal()) {
                        onSyncPending();
                        mSyncState = SyncState.PENDING;
                    }
                }
                else { // !ContentResolver.isSyncPending(mAccount, mAuthority)
                    Logger.v("LegacySyncObserver.onStatusChanged()", "" + Integer.toHexString(hashCode()) + " authority: " + mAuthority + ", status pending, no sync pending, currentStatus " + mSyncState + ", " + (mSyncState.ordinal() < SyncState.PENDING_ACTIVE.ordinal() ? ("will set to " + SyncState.PENDING_ACTIVE) : "ignoring."));
                    // A pending change with nothing pending only records PENDING_ACTIVE and fires
                    // no callback, so a later active change from this state reports started
                    // without pending.
                    if (mSyncState.ordinal() < SyncState.PENDING_ACTIVE.ordinal()) {
                        mSyncState = SyncState.PENDING_ACTIVE;
                    }
                }
                break;
            case ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE:
                if (ContentResolver.isSyncActive(mAccount, mAuthority)) {
                    Logger.v("LegacySyncObserver.onStatusChanged()", "" + Integer.toHexString(hashCode()) + " authority: " + mAuthority + ", status active, sync active, currentStatus " + mSyncState + ", " + (mSyncState.ordinal() < SyncState.ACTIVE.ordinal() ? ("will set to " + SyncState.ACTIVE) : "ignoring."));
                    if (mSyncState.ordinal() < SyncState.ACTIVE.ordinal()) {
                        // Example: from NONE, an active sync posts onSyncPending then
                        // onSyncStarted and sets ACTIVE; from PENDING or PENDING_ACTIVE only
                        // onSyncStarted is posted.
                        if (mSyncState.ordinal() < SyncState.PENDING.ordinal()) {
                            onSyncPending();
                        }
                        onSyncStarted();
                        mSyncState = SyncState.ACTIVE;
                    }
                }
                else { // !ContentResolver.isSyncActive(mAccount, mAuthority)
                    Logger.v("LegacySyncObserver.onStatusChanged()", "" + Integer.toHexString(hashCode()) + " authority: " + mAuthority + ", status active, no sync active, currentStatus " + mSyncState + ", " + (mSyncState.ordinal() < SyncState.FINISHED.ordinal() ? ("will set to " + SyncState.FINISHED) : "ignoring."));

                    // Example: from PENDING, a sync that is no longer active posts started and
                    // finished; from NONE it posts all three, so a sync too short to be observed
                    // still reports a full sequence.
                    if (mSyncState.ordinal() < SyncState.FINISHED.ordinal()) {

                        // Removal happens before the callbacks are posted; the callbacks already
                        // queued still run.
                        if (mSingleUse) {
                            unregisterObserver();
                        }

                        if (mSyncState.ordinal() < SyncState.PENDING.ordinal()) {
                            onSyncPending();
                        }
                        if (mSyncState.ordinal() < SyncState.ACTIVE.ordinal()) {
                            onSyncStarted();
                        }

                        // onStatusChanged only receives a mask bit and no outcome, and true is
                        // passed as the success flag in every case.
                        onSyncFinished();
                        mSyncState = SyncState.FINISHED;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds the pending step that only the status-listener path can report.
     */
    public interface LegacySyncCallback extends SyncCallback {
        void onSyncPending();
    }

    /**
     * Future that also records whether a pending callback arrived; synchronized on the same
     * instance monitor as SyncFuture's state.
     */
    public static class LegacySyncFuture extends SyncFuture implements LegacySyncObserver.LegacySyncCallback {
        private boolean syncPending = false;

        public synchronized boolean isSyncPending() {
            return syncPending;
        }

        @Override
        public synchronized void onSyncPending() {
            syncPending = true;
        }
    }
}
