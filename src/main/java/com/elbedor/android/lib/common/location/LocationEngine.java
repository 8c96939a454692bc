package com.elbedor.android.lib.common.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.Logger;

/**
 * The app's location: keeps the latest location of its {@link LocationSource} and announces each new one with the
 * local broadcast "location_update". Without a working source (no Play services) it simply knows no location.
 */
public class LocationEngine implements LocationSource.LocationUpdateListener {

    public enum Priority {
        LOCATION_PRIORITY_PASSIVE_ONLY,
        LOCATION_PRIORITY_HIGH_ACCURACY
    }

    private static LocationEngine instance;

    private final Context context;
    private LocationSource source;
    private volatile Location lastLocation;

    public static synchronized LocationEngine getInstance(Context context) {
        if (instance == null && context != null) {
            Context appContext = context.getApplicationContext();
            instance = new LocationEngine(appContext != null ? appContext : context);
        }
        return instance;
    }

    private LocationEngine(Context context) {
        this.context = context;
        try {
            source = new PlayServicesLocationSource(context, this, Priority.LOCATION_PRIORITY_HIGH_ACCURACY);
            source.startLocation();
        } catch (RuntimeException e) {
            // LocationSource.InitializationException when Play services are missing
            Logger.w("LocationEngine.ctor", "no location source: " + e);
            source = null;
        }
    }

    /**
     * The latest location if it is not older than maxAgeMs, else null.
     */
    public Location getRecentLocation(long maxAgeMs) {
        Location location = lastLocation;
        if (location == null && source != null) {
            location = source.getLastLocation(false);
        }
        if (location == null || System.currentTimeMillis() - location.getTime() > maxAgeMs) {
            return null;
        }
        return location;
    }

    @Override
    public void onLocationUpdate(Location location) {
        if (location == null) {
            return;
        }
        lastLocation = location;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("location_update"));
    }

    @Override
    public void onLocationLost() {
        Logger.v("LocationEngine.onLocationLost");
    }
}
