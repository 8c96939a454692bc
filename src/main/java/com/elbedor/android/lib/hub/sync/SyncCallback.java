/*
 * Receives sync start and finish, the finish carrying a success flag.
 */
package com.elbedor.android.lib.hub.sync;

public interface SyncCallback {
    public void onSyncStarted();
    public void onSyncFinished(boolean success);
}
