/*
 * Provides boundary records by id from a SQLite table: the constructor loads the first 300 rows
 * into an in-memory LRU cache, and any id the cache misses is queried from the database. The
 * single instance is created on the first getInstance call, and the readable database stays open
 * in a field so later lookups can reuse it. Preloading and lookup are both synchronized on the
 * instance and share the cache and the database handle. The id -1 is answered with a fixed
 * worldwide boundary and never reaches the database.
 */
package com.elbedor.android.lib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.LruCache;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.poi.online.OnlineBoundary;

public class BoundarySingleton {

    /**
     * Reserved id that getBoundary handles before the cache or database, returning a boundary
     * named from the worldwide string resource.
     */
    public static final int WORLDWIDE_BOUNDARY_ID = -1;

    private static BoundarySingleton instance;

    public static BoundarySingleton getInstance() {
        if (instance == null) {
            instance = new BoundarySingleton(CityMaps2GoApplication.get());
        }
        return instance;
    }

    private final OnlineBoundary worldwideBoundary;
    /**
     * Keyed by boundary id, and filled both by preloading and by each successful single-row
     * lookup.
     */
    private LruCache<Integer, OnlineBoundary> boundaryCache;

    /**
     * Opened by precacheBoundaries and left open for getBoundary's on-demand queries; while it is
     * null, getBoundary answers from the cache alone.
     */
    private SQLiteDatabase db;

    public interface BoundaryContract {
        String TABLE = "ulm_boundaries";

        interface ColNames {
            String BOUNDARY_ID = "boundary_id";
            String NAME = "name";
            String NAME_EN = "name_en";
            String NAME_DE = "name_de";
            String NAME_FR = "name_fr";
            String NAME_ES = "name_es";
            String NAME_IT = "name_it";
        }

        interface Projection {
            String[] projection = new String[]{
                    ColNames.BOUNDARY_ID,
                    ColNames.NAME,
                    ColNames.NAME_EN,
                    ColNames.NAME_DE,
                    ColNames.NAME_FR,
                    ColNames.NAME_ES,
                    ColNames.NAME_IT
            };

            /**
             * Positions in the projection array above; each one must match its column's place
             * there, or the cursor reads would take the wrong column.
             */
            int BOUNDARY_ID = 0;
            int NAME = 1;
            int NAME_EN = 2;
            int NAME_DE = 3;
            int NAME_FR = 4;
            int NAME_ES = 5;
            int NAME_IT = 6;
        }
    }

    private BoundarySingleton(Context context) {
        Logger.v("BoundarySingleton.ctor");
        worldwideBoundary = new OnlineBoundary(WORLDWIDE_BOUNDARY_ID, context.getString(R.string.worldwide));
        // Holds up to 10000 entries, since LruCache counts each entry as one by default; the 300
        // preloaded rows fill only part of it.
        boundaryCache = new LruCache<>(10000);
        // If loading fails, reset is called on a new helper and loading is tried once more; if
        // that also fails, any handle it opened is closed, the field is cleared and the exception
        // propagates to getInstance's caller.
        try {
            precacheBoundaries(context);
        } catch (SQLiteException e) {
            Logger.v("BoundarySingleton.ctor", "precaching failed", e);
            db = null;
            new BoundaryDatabase(context).reset();
            try {
                precacheBoundaries(context);
            } catch (SQLiteException e1) {
                if (db != null) {
                    db.close();
                }
                db = null;
                throw e1;
            }
        }
    }

    private synchronized void precacheBoundaries(Context context) {
        long startMilli = System.currentTimeMillis();

        db = null;
        Cursor cursor = null;
        try {
            // The handle is kept in the field rather than closed in finally, unlike the cursor, so
            // getBoundary can query it later.
            db = new BoundaryDatabase(context)
                    .getReadableDatabase();

            // Reads at most 300 rows in ascending id order, so the lowest ids are the ones
            // preloaded.
            cursor = db.query(BoundaryContract.TABLE,
                    BoundaryContract.Projection.projection,
                    null,
                    null,
                    null,
                    null,
                    BoundaryContract.ColNames.BOUNDARY_ID + " asc",
                    "300");
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    OnlineBoundary boundary = new OnlineBoundary(cursor);
                    boundaryCache.put(boundary.getBoundary_id(), boundary);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        Logger.v("BoundarySingleton.precacheBoundaries", "finished after " + (System
                .currentTimeMillis() - startMilli) + "ms.");
    }

    public synchronized OnlineBoundary getBoundary(int boundaryId) {
        if (boundaryId == WORLDWIDE_BOUNDARY_ID) {
            return worldwideBoundary;
        }

        // On a miss, the row is fetched by id with a bound argument and then cached; the result
        // stays null when no row matches or no database is open.
        OnlineBoundary boundary = boundaryCache.get(boundaryId);

        if (boundary == null) {
            if (db != null) {

                Cursor cursor = null;

                try {
                    cursor = db.query(
                            BoundaryContract.TABLE,
                            BoundaryContract.Projection.projection,
                            BoundaryContract.ColNames.BOUNDARY_ID + "=?",
                            new String[]{String.valueOf(boundaryId)},
                            null,
                            null,
                            null);

                    if (cursor != null && cursor.moveToFirst()) {
                        boundary = new OnlineBoundary(cursor);
                        boundaryCache.put(boundaryId, boundary);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return boundary;
    }
}
