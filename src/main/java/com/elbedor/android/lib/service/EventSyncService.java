/*
 * Hosts the event sync adapter for the system sync framework. One EventSyncAdapter is created per
 * process under a static lock, so repeated or concurrent onCreate calls share that instance, and
 * onBind hands its binder to the binding client.
 */
package com.elbedor.android.lib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.sync.EventSyncAdapter;

public class EventSyncService extends Service {
    private static EventSyncAdapter sSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        Logger.v("EventSyncService.onCreate");
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new EventSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.v("EventSyncService.onStartCommand(" + intent + "," + flags + "," + startId + ")");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate, which Android runs before onBind, having set the adapter.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
