/*
 * Keeps an in-memory cache of user properties, keyed by property key, mirrored from the hub
 * properties content provider. A single instance is created lazily from the application object.
 * Its constructor registers a content observer on the properties URI and then loads the cache.
 * Every change the provider reports reloads the whole map and sends a local broadcast. Writes
 * update or add the cached object first and then persist it through the content resolver, and
 * deletes are persisted with the deleted flag set. All cache access is synchronized on the
 * instance.
 */
package com.elbedor.android.lib.common.userproperties;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubUserProperty;

import java.util.HashMap;
import java.util.Map;

public class UserPropertyManager {

    public static final String PROPERTY_USAGE_TRACKING_OPT_OUT = "UsageTrackingOptOutUserFeature";
    public static final String PROPERTY_SHOW_DIALOG_POPUP = "SHOW_DIALOG_POPUP";
    public static final String PROPERTY_SHOW_WEBVIEW_POPUP = "SHOW_WEBVIEW_POPUP";

    public static final String PROPERTY_HIDE_BOOKING_COM = "HIDE_BOOKING_COM";
    public static final String PROPERTY_HIDE_TOURS = "HIDE_GETYOURGUIDE";
    public static final String PROPERTY_EXTRA_MAPS = "EXTRA_DOWNLOADS";

    public static final String PROPERTY_DEBUG_SHOW_HUB_SYNC_NOTIFICATIONS = "DEBUG_SHOW_HUB_SYNC_NOTIFICATIONS";
    public static final String PROPERTY_DEBUG_SHOW_EVENT_SYNC_NOTIFICATIONS = "DEBUG_SHOW_EVENT_SYNC_NOTIFICATIONS";

    /**
     * Action of the local broadcast sent after each full reload of the cache; listeners should
     * re-read properties when they receive it.
     */
    public static final String BROADCAST_USER_PROPERTIES_UPDATED = "user_properties_updated";

    private static UserPropertyManager instance;

    /**
     * Returns null while CityMaps2GoApplication.get() returns null, and in that case nothing is
     * cached, so later calls try creating the instance again.
     */
    public static UserPropertyManager getInstance() {
        if (instance == null) {
            CityMaps2GoApplication application = CityMaps2GoApplication.get();
            if (application != null) {
                instance = new UserPropertyManager(application);
            }
        }
        return instance;
    }

    private final ContentResolver resolver;
    /**
     * Holds every row the last query returned, including rows flagged deleted; get and has filter
     * those out.
     */
    private final Map<String, HubUserProperty> properties = new HashMap<>();
    private final LocalBroadcastManager localBroadcastManager;

    private UserPropertyManager(Context context) {
        this.resolver = context.getContentResolver();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);

        // The observer is bound to a main-looper handler, so reloads triggered by provider changes
        // run on the main thread; passing true also reports changes to descendant URIs.
        resolver.registerContentObserver(HubContract.Properties.getContentUri(), true, new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                UserPropertyManager.this.refresh();
            }
        });
        // The initial load comes after the observer is registered, so a change arriving during
        // setup still triggers a reload.
        refresh();
    }

    /**
     * Clears and rebuilds the map from an unfiltered query, so in-memory objects that were never
     * persisted are dropped; if two rows share a key, the later one in the result wins. The
     * broadcast is sent even when nothing changed.
     */
    private synchronized void refresh() {
        properties.clear();
        for (HubUserProperty prop : HubUserProperty.query(resolver, null, null, null)) {
            properties.put(prop.getKey(), prop);
        }
        localBroadcastManager.sendBroadcast(new Intent(BROADCAST_USER_PROPERTIES_UPDATED));
    }

    /**
     * On a constraint failure the cache is reloaded so that the row stored in the meantime becomes
     * the cached object, and the second attempt copies the new values into it; a second failure
     * propagates to the caller.
     */
    public synchronized void insertOrUpdate(HubUserProperty property) {
        try {
            privateInsertOrUpdate(property);
        } catch (SQLiteConstraintException e) {
            // this can happen if somebody else has already inserted the key in the meantime...
            refresh();
            privateInsertOrUpdate(property);
        }
    }

    /**
     * If a different object with the same key is cached, its fields are copied from the argument
     * and the cached object is persisted, so holders of the cached instance see the new values;
     * the argument itself is not stored.
     */
    private synchronized void privateInsertOrUpdate(HubUserProperty property) {
        final HubUserProperty current = properties.get(property.getKey());
        if (current != null) {
            if (current != property) {
                current.updateFrom(property);
            }
            property = current;
        } else {
            properties.put(property.getKey(), property);
        }
        property.persist(resolver);
    }

    /**
     * An unknown key does nothing. A later reload may put the flagged row back into the map, where
     * get and has ignore it.
     */
    public synchronized void delete(String key) {
        final HubUserProperty property = properties.remove(key);
        if (property != null) {
            property.setDeleted(true);
            property.persist(resolver);
        }
    }

    /**
     * Returns null both for a missing key and for an entry flagged deleted.
     */
    public synchronized HubUserProperty get(String key) {
        final HubUserProperty property = properties.get(key);
        return property == null || property.isDeleted() ? null : property;
    }

    /**
     * Applies the same test as get without returning the object.
     */
    public synchronized boolean has(String key) {
        final HubUserProperty property = properties.get(key);
        return property != null && !property.isDeleted();
    }
}
