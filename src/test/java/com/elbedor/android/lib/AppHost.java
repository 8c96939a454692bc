package com.elbedor.android.lib;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.elbedor.android.lib.hub.database.EventsContract;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.service.EventSyncService;
import com.elbedor.android.lib.service.HubSyncService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * What the device does around the app in the tests and the start command: the local stand-in server, the main looper
 * and the system SyncManager, which under Robolectric only records sync requests (ContentResolver.requestSync): here a
 * requested sync is run through the sync adapter's binder, as SyncManager does on a device.
 */
public final class AppHost {

    private AppHost() {
    }

    public static LocalServer startServer() {
        try {
            LocalServer server = LocalServer.start();
            return server != null ? server : LocalServer.get();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most the given seconds (background work goes on meanwhile). */
    public static boolean idleUntil(BooleanSupplier condition, int seconds) {
        long end = SystemClock.uptimeMillis() + seconds * 1000L;
        long wallEnd = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > wallEnd && SystemClock.uptimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the sync that the app requested last for the authority, if any, and returns its result (null if none was requested). */
    public static SyncResult runRequestedSync(String authority) {
        Account account = null;
        Bundle extras = null;
        for (Account a : android.accounts.AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication()).getAccounts()) {
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(a, authority);
            if (status != null && status.syncRequests > 0) {
                account = a;
                extras = status.syncExtras;
                status.syncRequests = 0;
            }
        }
        if (account == null) return null;
        return runSync(account, authority, extras);
    }

    /** Runs a sync for the authority through its sync adapter service, as the system SyncManager does. */
    public static SyncResult runSync(Account account, String authority, Bundle extras) {
        Class<? extends android.app.Service> service = authority.equals(HubContract.getContentAuthority()) ? HubSyncService.class
                : authority.equals(EventsContract.getContentAuthority()) ? EventSyncService.class : null;
        if (service == null) throw new IllegalArgumentException(authority);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(service).create().get().onBind(new Intent("android.content.SyncAdapter")));
        final SyncResult[] result = new SyncResult[1];
        final CountDownLatch done = new CountDownLatch(1);
        ISyncContext context = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                done.countDown();
            }
        };
        try {
            adapter.startSync(context, authority, account, extras != null ? extras : new Bundle());
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
        idleUntil(() -> done.getCount() == 0, 120);
        return result[0];
    }
}
