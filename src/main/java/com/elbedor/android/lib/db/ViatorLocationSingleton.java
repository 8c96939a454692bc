/*
 * Loads every destination row once into an in-memory SparseArray keyed by destination id. SQL
 * queries select only the id column and map each id back to an already loaded object. A single
 * instance is created lazily. If the first load throws SQLiteException, the database file is
 * deleted and loading is retried once, so a fresh copy is made from the assets.
 */
package com.elbedor.android.lib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.SparseArray;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.tour.entities.viator.ViatorLocation;

import java.util.ArrayList;
import java.util.List;

public class ViatorLocationSingleton {

    public static interface ViatorLocationDatabase {
        final static String TABLE_NAME = "destination";
        static interface ColNames {
            static final String ID = "destinationId";
            static final String TYPE = "destinationType";
            static final String NAME_EN = "destinationName_en";
            static final String NAME_DE = "destinationName_de";
            static final String NAME_FR = "destinationName_fr";
            static final String NAME_ES = "destinationName_es";
            static final String NAME_IT = "destinationName_it";
            static final String LATITUDE = "latitude";
            static final String LONGITUDE = "longitude";
            static final String SORT_ORDER = "sortOrder";
            static final String PARENT_ID_CHAIN = "lookupId";
            static final String PARENT_ID = "parentId";
        }
        static interface Projection {
            /**
             * Order must match the Projection indices below: COLUMNS[7] is "latitude", matching
             * LATITUDE = 7.
             */
            static final String[] COLUMNS = new String[] {
                ColNames.ID,
                ColNames.TYPE,
                ColNames.NAME_EN,
                ColNames.NAME_DE,
                ColNames.NAME_FR,
                ColNames.NAME_ES,
                ColNames.NAME_IT,
                ColNames.LATITUDE,
                ColNames.LONGITUDE,
                ColNames.SORT_ORDER,
                ColNames.PARENT_ID_CHAIN,
                ColNames.PARENT_ID
            };
            static final int ID = 0;
            static final int TYPE = 1;
            static final int NAME_EN = 2;
            static final int NAME_DE = 3;
            static final int NAME_FR = 4;
            static final int NAME_ES = 5;
            static final int NAME_IT = 6;
            static final int LATITUDE = 7;
            static final int LONGITUDE = 8;
            static final int SORT_ORDER = 9;
            static final int PARENT_ID_CHAIN = 10;
            static final int PARENT_ID = 11;
        }
    }

    public static interface Filter {
        public boolean accept(ViatorLocation destination);
    }

    private static ViatorLocationSingleton instance;

    /**
     * The first call reads the whole destination table on the calling thread, using the
     * application context.
     */
    public static ViatorLocationSingleton getInstance() {
        if (instance == null) {
            instance = new ViatorLocationSingleton(CityMaps2GoApplication.get());
        }
        return instance;
    }

    /**
     * Filled only by loadLocations; queries never add to it.
     */
    private SparseArray<ViatorLocation> locations = new SparseArray<ViatorLocation>();

    private ViatorLocationDbOpenHelper dbOpenHelper;

    private ViatorLocationSingleton(Context context) {
        try {
            loadLocations(context);
        } catch (SQLiteException e) {
            // A separate helper deletes the same file; a second failure in the retried load
            // propagates to the caller.
            ViatorLocationDbOpenHelper dbHelper = new ViatorLocationDbOpenHelper(context);
            dbHelper.reset();
            loadLocations(context);
        }
    }

    /**
     * Returns null for an id that was not loaded.
     */
    public ViatorLocation getLocation(int id) {
        return locations.get(id);
    }

    public List<ViatorLocation> query(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return query(false, selection, selectionArgs, groupBy, having, orderBy, null);
    }
    public List<ViatorLocation> query(String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return query(false, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * Arguments go straight to SQLiteDatabase.query, for example limit "10". Only the id column is
     * selected, and each id is mapped through the in-memory array, so an id not loaded yields a
     * null list entry. The database is closed after every query.
     */
    public List<ViatorLocation> query(boolean distinct, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = dbOpenHelper.getReadableDatabase();
            cursor = db.query(
                distinct,
                ViatorLocationDatabase.TABLE_NAME,
                new String[]{ ViatorLocationDatabase.ColNames.ID },
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy,
                limit
            );
            return translateIdOnlyCursor(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Keeps the input order and does not touch the database; locations and filter must be
     * non-null.
     */
    public static List<ViatorLocation> filter(List<ViatorLocation> locations, Filter filter) {
        List<ViatorLocation> filteredList = new ArrayList<ViatorLocation>(locations.size());
        for (ViatorLocation location : locations) {
            if (filter.accept(location)) {
                filteredList.add(location);
            }
        }
        return filteredList;
    }

    private void loadLocations(Context context) {
        Logger.d("ViatorLocationSingleton", "start to load db");
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            // Assigned before opening, so query() later uses this helper.
            dbOpenHelper = new ViatorLocationDbOpenHelper(context);
            db = dbOpenHelper.getReadableDatabase();
            cursor = db.query(
                ViatorLocationDatabase.TABLE_NAME,
                ViatorLocationDatabase.Projection.COLUMNS,
                null,
                null,
                null,
                null,
                ViatorLocationDatabase.ColNames.PARENT_ID + " IS NULL DESC, " +
                ViatorLocationDatabase.ColNames.TYPE + " ASC, " +
                ViatorLocationDatabase.ColNames.ID + " ASC"
            );
            // moveToFirst is false on an empty table, leaving the array empty.
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    ViatorLocation location = new ViatorLocation(cursor);
                    locations.put(location.getDestinationId(), location);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        Logger.d("ViatorLocationSingleton", "finished to load db");
    }

    /**
     * Returns null for a null cursor. Column 0 holds the destination id, because query() projects
     * only that column.
     */
    private List<ViatorLocation> translateIdOnlyCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<ViatorLocation> locations = new ArrayList<ViatorLocation>(cursor.getCount());
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                locations.add(
                    getLocation(cursor.getInt(0))
                );
                cursor.moveToNext();
            }
        }
        return locations;
    }
}
