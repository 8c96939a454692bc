package com.elbedor.android.lib.common.location;

import android.content.Context;
import android.location.Location;

/**
 * A source of locations driven by the {@link LocationEngine}: it reports new and lost locations to its listener.
 */
public abstract class LocationSource {

    public interface LocationUpdateListener {
        void onLocationUpdate(Location location);

        void onLocationLost();
    }

    /**
     * Thrown by a source that can't work on this device.
     */
    public static class InitializationException extends RuntimeException {
        public InitializationException(String message) {
            super(message);
        }
    }

    protected final Context ctx;
    protected final LocationUpdateListener listener;

    public LocationSource(Context ctx, LocationUpdateListener listener) {
        this.ctx = ctx;
        this.listener = listener;
    }

    abstract boolean startLocation();

    abstract boolean stopLocation();

    abstract Location refreshLastLocation(boolean wait);

    abstract Location getLastLocation(boolean wait);
}
