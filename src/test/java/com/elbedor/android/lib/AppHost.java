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

import com.android.volley.RequestQueue;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.database.EventsContract;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.service.EventSyncService;
import com.elbedor.android.lib.service.HubSyncService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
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
        keepRequestsLocal();
        try {
            LocalServer server = LocalServer.start();
            return server != null ? server : LocalServer.get();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * No request of the app or of a library it starts (the Facebook SDK fetches its settings, for one) leaves this
     * machine: HTTP to any host but this one's goes through a closed local port.
     */
    private static void keepRequestsLocal() {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                boolean local = host == null || host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]") || host.equals("::1");
                return Collections.singletonList(local ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Runs the main looper until the condition holds, for at most the given seconds (background work goes on meanwhile). */
    public static boolean idleUntil(BooleanSupplier condition, int seconds) {
        // the main looper's clock (SystemClock) stands still while it is idled: the time limit is the wall clock's
        long wallEnd = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > wallEnd) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * As idleUntil, but the main looper's clock goes on with the wall clock, as on a device: delayed work on the main
     * thread (debounces, rate limits, delayed retries) comes due meanwhile.
     */
    public static boolean runUntil(BooleanSupplier condition, int seconds) {
        long wallEnd = System.currentTimeMillis() + seconds * 1000L;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            if (condition.getAsBoolean()) return true;
            if (now > wallEnd) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Robolectric gives each test a new application with empty data, but the app's singletons stay from the test before
     * (bound to the old application, with content observers Robolectric has dropped). Call this first in a test to have
     * what a device has on a new process: it waits for a running launch init, then forgets the launch init and the
     * context-bound singletons, so that the next launch (AppLaunchActivity, or ElbedorAppLaunchInit.init) runs afresh;
     * then it starts the content providers of the app's manifest, as a new process does.
     */
    public static void newProcess() {
        try {
            // Robolectric keeps providers in a static map and makes a missing one on first use with the application of
            // that moment: a call left running from the test before can make one bound to the old application's files, or
            // to none when it asks while Robolectric sets the next test up
            java.lang.reflect.Field providers = ShadowContentResolver.class.getDeclaredField("providers");
            providers.setAccessible(true);
            ((java.util.Map<?, ? extends android.content.ContentProvider>) providers.get(null)).values()
                    .removeIf(p -> p.getContext() == null
                            || p.getContext().getApplicationContext() != org.robolectric.RuntimeEnvironment.getApplication());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idleUntil(() -> ElbedorAppLaunchInit.init(null) != null, 60);
        String[][] fields = {
                {"com.elbedor.android.lib.ElbedorAppLaunchInit", "initialized", "initializing", "initResult", "throwable"},
                {"com.elbedor.android.lib.common.helpers.PreferenceHelper", "instance"},
                {"com.elbedor.android.lib.common.userproperties.UserPropertyManager", "instance"},
                {"com.elbedor.android.lib.appfeatures.AppFeatureManager", "instance"},
                {"com.elbedor.android.lib.common.iap.ElbedorIAPHandler", "instance", "hasInstance", "listener"},
                {"com.elbedor.android.lib.notifications.NotificationManager", "instance"},
                {"com.elbedor.android.lib.hub.ElbedorHub", "instance"},
                {"com.elbedor.android.lib.hub.ElbedorImageLoader", "instance"},
                {"com.elbedor.android.lib.service.HubSyncService", "sSyncAdapter"},
                {"com.elbedor.android.lib.service.EventSyncService", "sSyncAdapter"},
                {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
                {"com.elbedor.android.lib.maps.MapManager", "instance"},
                {"com.elbedor.android.lib.common.location.LocationEngine", "instance"},
                // the renderer and its glue (a new process initialises Mapbox anew when the map screen opens)
                {"com.elbedor.android.lib.maps.MapRendererGlue", "instance"},
                {"com.mapbox.mapboxsdk.Mapbox", "instance"},
                {"com.mapbox.mapboxsdk.offline.OfflineManager", "instance"},
                {"com.elbedor.android.lib.common.search.OfflineAlgoliaManager", "instance"},
                {"com.elbedor.android.lib.common.search.SearchManager", "instance"},
                {"com.elbedor.android.lib.db.OnlineCategorySingleton", "instance"},
                // the entity caches (emptied: their observers are gone with the old application)
                {"com.elbedor.android.lib.db.Persistable", "entityCaches", "dbResetContentObserver"},
                {"com.elbedor.android.lib.poi.entities.PlaceFactory", "uniqueIdCache"},
                {"com.elbedor.android.lib.hub.entities.HubMessage", "messageCache"},
        };
        try {
            for (String[] f : fields) {
                Class<?> c = Class.forName(f[0]);
                for (int i = 1; i < f.length; i++) {
                    java.lang.reflect.Field field = c.getDeclaredField(f[i]);
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value instanceof java.util.Map && java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                        ((java.util.Map<?, ?>) value).clear();
                    } else if (value instanceof android.util.LruCache) {
                        ((android.util.LruCache<?, ?>) value).evictAll();
                    } else {
                        field.set(null, field.getType() == boolean.class ? (Object) false : null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // a device starts the content providers of the app's manifest with its process (Robolectric makes each on first use)
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        try {
            for (android.content.pm.ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers) {
                app.getContentResolver().acquireContentProviderClient(p.authority).close();
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends a test as its process would end: the hub's requests still open are dropped, the AsyncTasks at work finish and
     * what they post to the main thread runs now, so that none of it runs in the next test, against that test's data.
     */
    public static void settle() {
        try {
            // the hub of this test, if it has one (ElbedorHub.getInstance would make one)
            java.lang.reflect.Field instance = ElbedorHub.class.getDeclaredField("instance");
            java.lang.reflect.Field queue = ElbedorHub.class.getDeclaredField("requestQueue");
            instance.setAccessible(true);
            queue.setAccessible(true);
            Object hub = instance.get(null);
            if (hub != null) {
                ((RequestQueue) queue.get(hub)).cancelAll(request -> true);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // the app's AsyncTasks (the Facebook SDK keeps one of the pool's threads waiting for Play services for good)
        idleUntil(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey().getName().startsWith("AsyncTask")
                && java.util.Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.elbedor."))), 30);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, running meanwhile the hub and event syncs the app requests. */
    public static boolean idleSyncingUntil(BooleanSupplier condition, int seconds) {
        return idleUntil(() -> {
            runRequestedSync(HubContract.getContentAuthority());
            runRequestedSync(EventsContract.getContentAuthority());
            return condition.getAsBoolean();
        }, seconds);
    }

    /**
     * What SyncManager does when a provider notifies a change with syncToNetwork: an upload sync of the authority for
     * the accounts that sync it automatically. Returns the result, or null if no such change was notified.
     */
    public static SyncResult runUploadSyncOnChange(String authority) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        boolean changed = false;
        for (ShadowContentResolver.NotifiedUri n : shadowOf(app.getContentResolver()).getNotifiedUris()) {
            changed |= n.syncToNetwork && authority.equals(n.uri.getAuthority());
        }
        if (!changed) return null;
        Bundle upload = new Bundle();
        upload.putBoolean(android.content.ContentResolver.SYNC_EXTRAS_UPLOAD, true);
        SyncResult result = null;
        for (Account a : android.accounts.AccountManager.get(app).getAccounts()) {
            if (android.content.ContentResolver.getSyncAutomatically(a, authority)) result = runSync(a, authority, upload);
        }
        return result;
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
            // the adapter's binder takes calls from the system only, as SyncManager's are
            org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
            adapter.startSync(context, authority, account, extras != null ? extras : new Bundle());
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.myUid());
        }
        idleUntil(() -> done.getCount() == 0, 120);
        return result[0];
    }

    /** The place as the app loads it (local DB, else the online search service). */
    public static com.elbedor.android.lib.poi.entities.Place place(long uniqueId) {
        com.elbedor.android.lib.poi.entities.Place[] place = new com.elbedor.android.lib.poi.entities.Place[1];
        com.elbedor.android.lib.poi.entities.PlaceFactory.loadByUniqueIdAsync(uniqueId, null, null,
                org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                new com.elbedor.android.lib.poi.entities.PlaceFactory.PlaceLoadedListener() {
                    @Override
                    public void placeLoaded(com.elbedor.android.lib.poi.entities.Place ret) {
                        place[0] = ret;
                    }

                    @Override
                    public void placeLoadFailed(java.util.concurrent.ExecutionException e) {
                        throw new AssertionError(e);
                    }
                });
        if (!idleUntil(() -> place[0] != null, 30)) throw new AssertionError("place " + uniqueId);
        return place[0];
    }
}
