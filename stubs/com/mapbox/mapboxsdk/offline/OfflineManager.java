// Stand-in for com.mapbox.mapboxsdk.offline.OfflineManager of the patched Mapbox Maps SDK 9.2 the app was built with:
// its supplementary-offline-database methods exist in no served version, and the native file source that would read
// those databases can't run here. It keeps the registered databases (path, resource kind, optional bounds).
package com.mapbox.mapboxsdk.offline;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class OfflineManager {

    private static OfflineManager instance;

    private final List<SupplementaryDatabase> databases = new ArrayList<>();

    private OfflineManager() {
    }

    public static synchronized OfflineManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new OfflineManager();
        }
        return instance;
    }

    /** Registers a database that serves resources of one kind (e.g. style resources) everywhere. */
    public synchronized void addSupplementaryOfflineDatabase(@NonNull String path, int resourceKind) {
        databases.add(new SupplementaryDatabase(path, resourceKind, null));
    }

    /** Registers a database that serves resources of one kind (e.g. tiles) inside the bounds. */
    public synchronized void addSupplementaryOfflineDatabase(@NonNull String path, int resourceKind, @Nullable LatLngBounds bounds) {
        databases.add(new SupplementaryDatabase(path, resourceKind, bounds));
    }

    /** Unregisters every registration of the database at the path. */
    public synchronized void removeSupplementaryOfflineDatabases(@NonNull String path) {
        for (Iterator<SupplementaryDatabase> it = databases.iterator(); it.hasNext(); ) {
            if (it.next().getPath().equals(path)) {
                it.remove();
            }
        }
    }

    /** Stand-in: the registered databases, oldest first. */
    public synchronized List<SupplementaryDatabase> getSupplementaryOfflineDatabases() {
        return Collections.unmodifiableList(new ArrayList<>(databases));
    }

    /** Stand-in: one registration. */
    public static final class SupplementaryDatabase {

        private final String path;
        private final int resourceKind;
        private final LatLngBounds bounds;

        SupplementaryDatabase(String path, int resourceKind, LatLngBounds bounds) {
            this.path = path;
            this.resourceKind = resourceKind;
            this.bounds = bounds;
        }

        public String getPath() {
            return path;
        }

        public int getResourceKind() {
            return resourceKind;
        }
    }
}
