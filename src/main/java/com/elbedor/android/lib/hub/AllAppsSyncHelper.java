package com.elbedor.android.lib.hub;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncFuture;
import com.elbedor.android.lib.hub.sync.SyncObserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Syncs the hub data of all installed Elbedor apps: they share the hub account, so a user switch in one app
 * must not lose the data of the others.
 */
public class AllAppsSyncHelper {

    private static final long SYNC_TIMEOUT_MS = 5 * 60 * 1000;

    private AllAppsSyncHelper() {
    }

    /**
     * @return the hub authorities of the installed Elbedor apps (the own app's first, if included)
     */
    private static List<String> getHubAuthorities(Context context, boolean includeOwnApp) {
        List<String> authorities = new ArrayList<>();
        String ownAuthority = HubContract.getContentAuthority();
        if (includeOwnApp) {
            authorities.add(ownAuthority);
        }

        try {
            PackageManager pm = context.getPackageManager();
            for (ApplicationInfo applicationInfo : pm.getInstalledApplications(0)) {
                String packageName = applicationInfo.packageName;
                if (packageName == null || !packageName.startsWith(Const.ELBEDOR_PACKAGENAME_PREFIX)) {
                    continue;
                }
                String authority = HubContract.getContentAuthority(packageName);
                if (!authority.equals(ownAuthority) && pm.resolveContentProvider(authority, 0) != null) {
                    authorities.add(authority);
                }
            }
        } catch (Throwable t) {
            Logger.e("AllAppsSyncHelper.getHubAuthorities", t);
        }
        return authorities;
    }

    public static boolean syncAllInstalledElbedorAppsSync(Context context, boolean includeOwnApp, String caller, boolean uploadOnly) {
        return syncAllInstalledElbedorAppsSync(context, includeOwnApp, caller, uploadOnly, false);
    }

    /**
     * Requests a hub sync for every installed Elbedor app and waits until they are finished. Must not be called on the
     * main thread (the sync results are delivered there).
     *
     * @return true if all syncs succeeded
     */
    public static boolean syncAllInstalledElbedorAppsSync(Context context, boolean includeOwnApp, String caller, boolean uploadOnly, boolean profileOnly) {
        ElbedorHub hub = ElbedorHub.getInstance(context);
        Context appContext = context.getApplicationContext();

        Map<String, SyncFuture> futures = new LinkedHashMap<>();
        List<SyncObserver> observers = new ArrayList<>();
        for (String authority : getHubAuthorities(context, includeOwnApp)) {
            SyncFuture future = new SyncFuture();
            observers.add(SyncObserver.registerObserver(appContext, authority, future, true));
            futures.put(authority, future);
            hub.requestSyncForAuthority(authority, ElbedorHub.buildSyncExtras(caller, uploadOnly, profileOnly));
        }

        boolean success = true;
        long deadline = System.currentTimeMillis() + SYNC_TIMEOUT_MS;
        for (Map.Entry<String, SyncFuture> entry : futures.entrySet()) {
            try {
                if (!entry.getValue().get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) {
                    success = false;
                }
            } catch (Exception e) {
                Logger.w("AllAppsSyncHelper.syncAllInstalledElbedorAppsSync", "sync of " + entry.getKey() + " (" + caller + ") did not finish", e);
                success = false;
            }
        }
        for (SyncObserver observer : observers) {
            observer.unregister(appContext);
        }
        Logger.i("AllAppsSyncHelper.syncAllInstalledElbedorAppsSync", caller + ": " + (success ? "succeeded" : "failed"));
        return success;
    }

    /**
     * Requests a hub sync for every installed Elbedor app, without waiting.
     */
    public static void syncAllInstalledElbedorAppsAsync(Context context, boolean includeOwnApp, String caller, boolean uploadOnly) {
        ElbedorHub hub = ElbedorHub.getInstance(context);
        for (String authority : getHubAuthorities(context, includeOwnApp)) {
            hub.requestSyncForAuthority(authority, ElbedorHub.buildSyncExtras(caller, uploadOnly, false));
        }
    }
}
