/*
 * Defines and migrates the SQLite store for downloaded map records, and does not read or write the
 * records themselves. There are two tables: maps holds one row per map, with localized names, wiki
 * flags, version data and a status. boundingboxes holds latitude/longitude boxes tied to a map
 * through mapId. SQLiteOpenHelper calls onCreate for a new file and onUpgrade for an older schema
 * version; onUpgrade runs its guarded steps in ascending order and often rebuilds a table by
 * renaming it, creating the new layout, copying rows over and dropping the old copy. Private
 * helpers check foreign keys, log query results to the log, and copy the database file to and from
 * the app's external files directory.
 */
package com.elbedor.android.lib.maps;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.maps.model.DownloadedMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Wraps one database file, which SQLiteOpenHelper opens lazily; all schema knowledge for that file
 * lives in this class.
 */
class DownloadedMapsDatabase extends SQLiteOpenHelper {

    /**
     * File name of the database, also used as the file name for the export and import copies in
     * the external files directory.
     */
    private static final String DATABASE_NAME = "DownloadedMaps.sqlite";
    /**
     * Passed to SQLiteOpenHelper; raising it makes onUpgrade run with the old number, so each
     * raise needs a new guarded step there and a matching change to the CREATE constants.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * The current maps layout that onCreate uses for new installs; it must equal what the upgrade
     * chain produces, which here is the table built in the version 6 step. The timestamp defaults
     * are milliseconds: strftime('%s','now') yields seconds, so 12 seconds becomes 12000.
     * wiki_intended is the only wiki flag that may be null.
     */
    private static final String CREATE_TABLE_MAPS =
            "CREATE TABLE maps(" +
                    "_id INTEGER PRIMARY KEY," +

                    "name_en TEXT NOT NULL," +
                    "name_de TEXT," +
                    "name_fr TEXT," +
                    "name_es TEXT," +
                    "name_it TEXT," +
                    "state_abbreviation TEXT," +
                    "state_name_en TEXT," +
                    "state_name_de TEXT," +
                    "state_name_fr TEXT," +
                    "state_name_es TEXT," +
                    "state_name_it TEXT," +
                    "country_name_en TEXT NOT NULL," +
                    "country_name_de TEXT," +
                    "country_name_fr TEXT," +
                    "country_name_es TEXT," +
                    "country_name_it TEXT," +
                    "country_iso_code TEXT," +
                    "country_address_format TEXT," +
                    "country_address_position INTEGER," +

                    "wiki_article_en INTEGER," +
                    "wiki_article_de INTEGER," +
                    "wiki_article_fr INTEGER," +
                    "wiki_article_es INTEGER," +
                    "wiki_article_it INTEGER," +

                    "wiki_intended BOOLEAN," +
                    "wiki_ever_intended BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_en BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_de BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_fr BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_es BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_it BOOLEAN NOT NULL DEFAULT FALSE," +

                    "root_directory TEXT NOT NULL DEFAULT \"\"," +
                    "version INTEGER," +
                    "bucket_version INTEGER," +
                    "downloaded_index_language TEXT," +
                    "shape BLOB," +
                    "status INTEGER NOT NULL," +

                    "createDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                    "modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                    "syncDate INTEGER NOT NULL DEFAULT 0)";

    /**
     * One row per box per map, with cascading update and delete on the parent map id; the UNIQUE
     * clause makes a second insert of the same five values for a map a constraint conflict.
     */
    private static final String CREATE_TABLE_BOUNDING_BOXES =
            "CREATE TABLE boundingboxes(" +
                    "_id INTEGER PRIMARY KEY," +
                    "mapId INTEGER NOT NULL," +
                    "minLat REAL NOT NULL," +
                    "minLng REAL NOT NULL," +
                    "maxLat REAL NOT NULL," +
                    "maxLng REAL NOT NULL," +
                    "createDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                    "modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                    "syncDate INTEGER NOT NULL DEFAULT 0," +
                    "FOREIGN KEY (mapId) REFERENCES maps(_id) ON UPDATE CASCADE ON DELETE CASCADE," +
                    "UNIQUE(mapId, minLat, minLng, maxLat, maxLng));";

    /**
     * Table expressions for queries that read maps together with their boxes.
     */
    interface Joins {
        /**
         * As a left outer join, a map with no boxes still yields one row with null box columns,
         * and a map with three boxes yields three rows that repeat the map columns.
         */
        static final String MAPS_JOIN_BOUNDING_BOXES =
                "maps left outer join boundingboxes on maps._id = boundingboxes.mapId";


    }

    /**
     * No cursor factory is given, so cursors are created the default way; the file is opened only
     * on the first getReadableDatabase or getWritableDatabase call.
     */
    DownloadedMapsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only for a database file that has no schema yet, and creates the latest layout in one
     * go, so no upgrade step runs afterwards for that file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // maps is created first, then boundingboxes, which refers to it.
        db.execSQL(CREATE_TABLE_MAPS);
        db.execSQL(CREATE_TABLE_BOUNDING_BOXES);
    }

    /**
     * Each block runs when the old version is below its number and the new one is at or above it,
     * so the blocks chain: an upgrade from 1 to 6 runs all five in order, and one from 4 to 6 runs
     * only the 5 and 6 blocks. A later block relies on the tables left by the earlier ones.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Adds the two wiki intent flags. The scalar max over the 0/1 language flags gives 1 if
        // any language is downloaded, for example en=0, de=1, fr=0 gives 1.
        if (oldVersion < 2 && newVersion >= 2) {
            // SQLite only accepts NOT NULL in ADD COLUMN when a non-null default is given;
            // existing rows receive that default until the UPDATEs below run.
            db.execSQL("ALTER TABLE maps ADD COLUMN wiki_intended BOOLEAN NOT NULL DEFAULT FALSE");
            db.execSQL("ALTER TABLE maps ADD COLUMN wiki_ever_intended BOOLEAN NOT NULL DEFAULT FALSE");

            // finish the update by filling in some data from existing data
            db.execSQL("UPDATE maps SET wiki_intended=max(wiki_is_downloaded_en,wiki_is_downloaded_de,wiki_is_downloaded_fr,wiki_is_downloaded_es,wiki_is_downloaded_it)");
            // Runs after wiki_intended has been filled, so both flags start equal for every
            // existing row.
            db.execSQL("UPDATE maps SET wiki_ever_intended=wiki_intended");
        }

        // Rebuilds maps with explicit columns and a replacing primary key, then copies every row
        // from the renamed table.
        if (oldVersion < 3 && newVersion >= 3) {
            // recreate the maps table and copy the existing rows over
            db.execSQL("ALTER TABLE maps RENAME TO old_maps;");
            db.execSQL("CREATE TABLE maps(" +
                    "_id INTEGER NOT NULL," +
                    "filename_prefix VARCHAR NOT NULL," +

                    "name_en VARCHAR NOT NULL," +
                    "name_de VARCHAR," +
                    "name_fr VARCHAR," +
                    "name_es VARCHAR," +
                    "name_it VARCHAR," +
                    "state_abbreviation VARCHAR," +
                    "state_name_en VARCHAR," +
                    "state_name_de VARCHAR," +
                    "state_name_fr VARCHAR," +
                    "state_name_es VARCHAR," +
                    "state_name_it VARCHAR," +
                    "country_name_en VARCHAR NOT NULL," +
                    "country_name_de VARCHAR," +
                    "country_name_fr VARCHAR," +
                    "country_name_es VARCHAR," +
                    "country_name_it VARCHAR," +
                    "country_iso_code VARCHAR," +
                    "country_address_format VARCHAR," +
                    "country_address_position INTEGER," +
                    "country_language_rendering_style_both BOOLEAN NOT NULL DEFAULT FALSE," +

                    "wiki_article_en INTEGER," +
                    "wiki_article_de INTEGER," +
                    "wiki_article_fr INTEGER," +
                    "wiki_article_es INTEGER," +
                    "wiki_article_it INTEGER," +

                    "wiki_intended BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_ever_intended BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_en BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_de BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_fr BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_es BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_it BOOLEAN NOT NULL DEFAULT FALSE," +

                    "version INTEGER," +
                    "stylesheet_name VARCHAR," +
                    "stylesheet_created_at INTEGER," +

                    "center_lat REAL," +
                    "center_lng REAL," +
                    "nw_lat REAL," +
                    "nw_lng REAL," +
                    "se_lat REAL," +
                    "se_lng REAL," +

                    "status INTEGER NOT NULL," +

                    "last_lat REAL," +
                    "last_lng REAL," +
                    "last_zoom REAL," +
                    "last_azi REAL," +
                    "last_ele REAL, " +
                    // primary key, so the insert below works as an upsert
                    "PRIMARY KEY(_id) ON CONFLICT REPLACE)");
            // The same list is used on both sides of the copy, so columns are matched by position;
            // a column left out here would be filled with its default in the new table.
            final String mapsColumns = "_id,filename_prefix,name_en,name_de,name_fr,name_es,name_it," +
                    "state_abbreviation,state_name_en,state_name_de,state_name_fr,state_name_es,state_name_it," +
                    "country_name_en,country_name_de,country_name_fr,country_name_es,country_name_it,country_iso_code," +
                    "country_address_format,country_address_position,country_language_rendering_style_both," +
                    "wiki_article_en,wiki_article_de,wiki_article_fr,wiki_article_es,wiki_article_it," +
                    "wiki_intended,wiki_ever_intended," +
                    "wiki_is_downloaded_en,wiki_is_downloaded_de,wiki_is_downloaded_fr,wiki_is_downloaded_es,wiki_is_downloaded_it," +
                    "version,stylesheet_name,stylesheet_created_at," +
                    "center_lat,center_lng,nw_lat,nw_lng,se_lat,se_lng," +
                    "status,last_lat,last_lng,last_zoom,last_azi,last_ele";
            db.execSQL("INSERT INTO maps(" + mapsColumns + ") SELECT " + mapsColumns + " FROM old_maps;");

            // The renamed table is dropped only after the copy has finished.
            db.execSQL("DROP TABLE old_maps;");
        }

        // Replaces the maps layout and adds boundingboxes. The stylesheet, center, corner and
        // last-view columns are left out of maps, and the corner columns are turned into rows in
        // boundingboxes.
        if (oldVersion < 4 && newVersion >= 4) {
            db.execSQL("ALTER TABLE maps RENAME TO old_maps;");
            // Same layout as CREATE_TABLE_MAPS except that wiki_intended is still NOT NULL here;
            // the version 6 step relaxes it.
            db.execSQL("CREATE TABLE maps(" +
                    "_id INTEGER PRIMARY KEY," +

                    "name_en TEXT NOT NULL," +
                    "name_de TEXT," +
                    "name_fr TEXT," +
                    "name_es TEXT," +
                    "name_it TEXT," +
                    "state_abbreviation TEXT," +
                    "state_name_en TEXT," +
                    "state_name_de TEXT," +
                    "state_name_fr TEXT," +
                    "state_name_es TEXT," +
                    "state_name_it TEXT," +
                    "country_name_en TEXT NOT NULL," +
                    "country_name_de TEXT," +
                    "country_name_fr TEXT," +
                    "country_name_es TEXT," +
                    "country_name_it TEXT," +
                    "country_iso_code TEXT," +
                    "country_address_format TEXT," +
                    "country_address_position INTEGER," +

                    "wiki_article_en INTEGER," +
                    "wiki_article_de INTEGER," +
                    "wiki_article_fr INTEGER," +
                    "wiki_article_es INTEGER," +
                    "wiki_article_it INTEGER," +

                    "wiki_intended BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_ever_intended BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_en BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_de BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_fr BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_es BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_it BOOLEAN NOT NULL DEFAULT FALSE," +

                    "version INTEGER," +
                    "bucket_version INTEGER," +
                    "downloaded_index_language TEXT," +
                    "shape BLOB," +
                    "status INTEGER NOT NULL," +

                    "createDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                    "modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                    "syncDate INTEGER NOT NULL DEFAULT 0)");

            // The first form of boundingboxes, without the UNIQUE clause that the version 6 step
            // adds.
            db.execSQL("CREATE TABLE boundingboxes(" +
                    "_id INTEGER PRIMARY KEY," +
                    "mapId INTEGER NOT NULL," +
                    "minLat REAL NOT NULL," +
                    "minLng REAL NOT NULL," +
                    "maxLat REAL NOT NULL," +
                    "maxLng REAL NOT NULL," +
                    "createDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                    "modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                    "syncDate INTEGER NOT NULL DEFAULT 0," +
                    "FOREIGN KEY (mapId) REFERENCES maps(_id) ON UPDATE CASCADE ON DELETE CASCADE);");

            // copy old data into maps table
            db.execSQL("INSERT OR REPLACE INTO maps(" +
                    "_id,name_en,name_de,name_fr,name_es,name_it," +
                    "state_abbreviation,state_name_en,state_name_de,state_name_fr,state_name_es,state_name_it," +
                    "country_name_en,country_name_de,country_name_fr,country_name_es,country_name_it,country_iso_code," +
                    "country_address_format,country_address_position," +
                    "wiki_article_en,wiki_article_de,wiki_article_fr,wiki_article_es,wiki_article_it," +
                    "wiki_intended,wiki_ever_intended," +
                    "wiki_is_downloaded_en,wiki_is_downloaded_de,wiki_is_downloaded_fr,wiki_is_downloaded_es,wiki_is_downloaded_it," +
                    "version," +
                    "bucket_version," +
                    "downloaded_index_language," +
                    "status" +
                    ") select " +
                    "_id,name_en,name_de,name_fr,name_es,name_it," +
                    "state_abbreviation,state_name_en,state_name_de,state_name_fr,state_name_es,state_name_it," +
                    "country_name_en,country_name_de,country_name_fr,country_name_es,country_name_it,country_iso_code," +
                    "country_address_format,country_address_position," +
                    "wiki_article_en,wiki_article_de,wiki_article_fr,wiki_article_es,wiki_article_it," +
                    "wiki_intended,wiki_ever_intended," +
                    "wiki_is_downloaded_en,wiki_is_downloaded_de,wiki_is_downloaded_fr,wiki_is_downloaded_es,wiki_is_downloaded_it," +
                    "version," +
                    "5," + // bucket_version
                    "null," + // downloaded_index_language
                    "status from old_maps;");

            // mark maps in any downloaded or downloading state as removed
            db.execSQL("UPDATE maps set status=" + DownloadedMap.Status.NOT_RENDERABLE_REMOVED.ordinal()
                    + " where status in ("
                    + DownloadedMap.Status.DOWNLOADED_UPTODATE.ordinal() + ","
                    + DownloadedMap.Status.DOWNLOADED_OUTDATED.ordinal() + ","
                    + DownloadedMap.Status.UNEXPECTEDLY_MISSING.ordinal() + ","
                    + DownloadedMap.Status.WAITING_FOR_DOWNLOAD.ordinal() + ","
                    + DownloadedMap.Status.DOWNLOADING.ordinal() + ","
                    + DownloadedMap.Status.UNZIPPING.ordinal() + ","
                    + DownloadedMap.Status.DOWNLOAD_FAILED.ordinal() + ");");

            // Turns each map's corners into one box: minLat is se_lat, minLng is nw_lng, maxLat is
            // nw_lat and maxLng is se_lng. For example, nw (48.2, 11.4) and se (48.0, 11.7) give
            // 48.0, 11.4, 48.2, 11.7. Maps with any corner null get no box.
            db.execSQL("INSERT INTO boundingboxes(" +
                    "mapId,minLat,minLng,maxLat,maxLng" +
                    ") SELECT " +
                    "_id,se_lat,nw_lng,nw_lat,se_lng " +
                    "FROM old_maps WHERE se_lat IS NOT NULL AND nw_lng IS NOT NULL AND nw_lat IS NOT NULL AND se_lng IS NOT NULL;");

            // Dropped only after the box copy above, because that copy reads the corner columns
            // that exist only in old_maps.
            db.execSQL("DROP TABLE old_maps;");
        }

        // Adds the root directory column to maps.
        if (oldVersion < 5 && newVersion >= 5) {
            // Existing rows get the empty-text default, since NOT NULL in ADD COLUMN needs a
            // default.
            db.execSQL("ALTER TABLE maps ADD COLUMN root_directory TEXT NOT NULL DEFAULT \"\";");
        }

        // Rebuilds both tables: maps so that wiki_intended becomes nullable, and boundingboxes so
        // that it gains the UNIQUE clause. All columns, timestamps included, are copied
        // explicitly, so createDate, modifyDate and syncDate keep their old values instead of
        // taking the defaults.
        if (oldVersion < 6 && newVersion >= 6) {
            // Foreign key enforcement is turned off while tables are renamed, copied and dropped,
            // and turned on again at the end of this block.
            db.execSQL("PRAGMA foreign_keys=OFF;");
            // Uses a different rename target from the earlier steps (maps_old, not old_maps).
            db.execSQL("ALTER TABLE maps RENAME TO maps_old;");
            db.execSQL("CREATE TABLE maps(" +
                    "_id INTEGER PRIMARY KEY," +

                    "name_en TEXT NOT NULL," +
                    "name_de TEXT," +
                    "name_fr TEXT," +
                    "name_es TEXT," +
                    "name_it TEXT," +
                    "state_abbreviation TEXT," +
                    "state_name_en TEXT," +
                    "state_name_de TEXT," +
                    "state_name_fr TEXT," +
                    "state_name_es TEXT," +
                    "state_name_it TEXT," +
                    "country_name_en TEXT NOT NULL," +
                    "country_name_de TEXT," +
                    "country_name_fr TEXT," +
                    "country_name_es TEXT," +
                    "country_name_it TEXT," +
                    "country_iso_code TEXT," +
                    "country_address_format TEXT," +
                    "country_address_position INTEGER," +

                    "wiki_article_en INTEGER," +
                    "wiki_article_de INTEGER," +
                    "wiki_article_fr INTEGER," +
                    "wiki_article_es INTEGER," +
                    "wiki_article_it INTEGER," +

                    "wiki_intended BOOLEAN," +
                    "wiki_ever_intended BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_en BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_de BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_fr BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_es BOOLEAN NOT NULL DEFAULT FALSE," +
                    "wiki_is_downloaded_it BOOLEAN NOT NULL DEFAULT FALSE," +

                    "root_directory TEXT NOT NULL DEFAULT \"\"," +
                    "version INTEGER," +
                    "bucket_version INTEGER," +
                    "downloaded_index_language TEXT," +
                    "shape BLOB," +
                    "status INTEGER NOT NULL," +

                    "createDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                    "modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                    "syncDate INTEGER NOT NULL DEFAULT 0)");

            // Copies every column of the renamed table by position into the new maps.
            db.execSQL("INSERT OR REPLACE INTO maps(" +
                    "_id,name_en,name_de,name_fr,name_es,name_it," +
                    "state_abbreviation,state_name_en,state_name_de,state_name_fr,state_name_es,state_name_it," +
                    "country_name_en,country_name_de,country_name_fr,country_name_es,country_name_it,country_iso_code," +
                    "country_address_format,country_address_position," +
                    "wiki_article_en,wiki_article_de,wiki_article_fr,wiki_article_es,wiki_article_it," +
                    "wiki_intended,wiki_ever_intended," +
                    "wiki_is_downloaded_en,wiki_is_downloaded_de,wiki_is_downloaded_fr,wiki_is_downloaded_es,wiki_is_downloaded_it," +
                    "root_directory," +
                    "version," +
                    "bucket_version," +
                    "downloaded_index_language," +
                    "shape," +
                    "status," +
                    "createDate,modifyDate,syncDate" +
                    ") SELECT " +
                    "_id,name_en,name_de,name_fr,name_es,name_it," +
                    "state_abbreviation,state_name_en,state_name_de,state_name_fr,state_name_es,state_name_it," +
                    "country_name_en,country_name_de,country_name_fr,country_name_es,country_name_it,country_iso_code," +
                    "country_address_format,country_address_position," +
                    "wiki_article_en,wiki_article_de,wiki_article_fr,wiki_article_es,wiki_article_it," +
                    "wiki_intended,wiki_ever_intended," +
                    "wiki_is_downloaded_en,wiki_is_downloaded_de,wiki_is_downloaded_fr,wiki_is_downloaded_es,wiki_is_downloaded_it," +
                    "root_directory," +
                    "version," +
                    "bucket_version," +
                    "downloaded_index_language," +
                    "shape," +
                    "status," +
                    "createDate,modifyDate,syncDate " +
                    "FROM maps_old;");

            // Renamed after maps has been rebuilt, so the box copy below can filter against the
            // new maps table.
            db.execSQL("ALTER TABLE boundingboxes RENAME TO boundingboxes_old;");
            // The copy below uses INSERT OR IGNORE, so a row that would repeat an existing mapId
            // and four bounds is skipped. The first such row copied stays, and its original _id is
            // kept.
            db.execSQL("CREATE TABLE boundingboxes(" +
                    "_id INTEGER PRIMARY KEY," +
                    "mapId INTEGER NOT NULL," +
                    "minLat REAL NOT NULL," +
                    "minLng REAL NOT NULL," +
                    "maxLat REAL NOT NULL," +
                    "maxLng REAL NOT NULL," +
                    "createDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                    "modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
                    "syncDate INTEGER NOT NULL DEFAULT 0," +
                    "FOREIGN KEY (mapId) REFERENCES maps(_id) ON UPDATE CASCADE ON DELETE CASCADE," +
                    "UNIQUE(mapId, minLat, minLng, maxLat, maxLng));");

            // only restore bounding boxes whose map still exists
            db.execSQL("INSERT OR IGNORE INTO boundingboxes(" +
                    "_id,mapId,minLat,minLng,maxLat,maxLng,createDate,modifyDate,syncDate" +
                    ") SELECT " +
                    "_id,mapId,minLat,minLng,maxLat,maxLng,createDate,modifyDate,syncDate FROM boundingboxes_old " +
                    "WHERE mapId IN (SELECT DISTINCT _id FROM maps);");

            // Both old tables are dropped before the check, so the check looks only at the new
            // tables.
            db.execSQL("DROP TABLE boundingboxes_old;");

            db.execSQL("DROP TABLE maps_old;");

            // fail if any foreign key is still violated
            checkForeignKeyViolations(db);

            // Reached only when the check did not throw.
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    private void checkForeignKeyViolations(SQLiteDatabase db) {
        // try-with-resources closes the cursor on both the normal and the throwing path.
        try (Cursor cursor = db.rawQuery("PRAGMA foreign_key_check", null)) {
            StringBuilder out = new StringBuilder();
            // When the result is empty, moveToFirst is false, nothing is written and out stays
            // empty, so no exception is thrown.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (!cursor.isAfterLast()) {
                        int numCols = cursor.getColumnCount();
                        out.append("|");
                        for (int i = 0; i < numCols; i++) {
                            out.append(cursor.getColumnName(i));
                            out.append("|");
                        }
                        out.append("\n");
                    }

                    while (!cursor.isAfterLast()) {
                        int numCols = cursor.getColumnCount();
                        out.append("|");
                        for (int i = 0; i < numCols; i++) {
                            out.append(cursor.getString(i));
                            out.append("|");
                        }
                        out.append("\n");
                        cursor.moveToNext();
                    }
                }
            }

            // A non-empty builder always holds at least the header line, so any single violation
            // is enough to throw. Thrown inside onUpgrade, the exception reaches the caller that
            // opened the database.
            if (out.length() > 0) {
                throw new SQLiteException("foreign_key_check failed:\n" + out.toString());
            }
        }
    }

    /**
     * Runs any query with its selection arguments and writes the result to the verbose log: one
     * line of column names, then one line per row, each cell read through getString and closed
     * with a pipe.
     */
    private void dumpCursor(SQLiteDatabase db, String query, String[] selectionArgs) {

        final String TAG = "DownloadedMapsDatabase.dumpCursor";
        // The cursor is closed when the method returns, even if logging throws.
        try (Cursor cursor = db.rawQuery(query, selectionArgs)) {
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    if (!cursor.isAfterLast()) {
                        int numCols = cursor.getColumnCount();
                        StringBuilder out = new StringBuilder();
                        out.append("|");
                        for (int i = 0; i < numCols; i++) {
                            out.append(cursor.getColumnName(i));
                            out.append("|");
                        }
                        Logger.v(TAG, out.toString());
                    }

                    // Each row gets a new builder, so every log line holds exactly one row.
                    while (!cursor.isAfterLast()) {
                        int numCols = cursor.getColumnCount();
                        StringBuilder out = new StringBuilder();
                        out.append("|");
                        for (int i = 0; i < numCols; i++) {
                            out.append(cursor.getString(i));
                            out.append("|");
                        }
                        Logger.v(TAG, out.toString());
                        cursor.moveToNext();
                    }
                }
            }
        }
    }

    /**
     * Copies the database file to the app's external files directory under DATABASE_NAME. Every
     * Throwable is logged and swallowed, so callers get no sign of failure.
     */
    private void exportDatabase(Context c) {
        SQLiteDatabase db = null;
        BufferedInputStream i = null;
        try {
            // Opening the database yields its file path, and it also creates or upgrades the file
            // if needed.
            db = getReadableDatabase();
            if (null != db) {
                File source = new File(db.getPath());
                // The connection is closed before the copy, and db is set to null so the finally
                // block does not close it again.
                db.close();
                db = null;
                // The stream is also closed on success and set to null; the finally block closes
                // it only when an exception left it open.
                i = new BufferedInputStream(new FileInputStream(source));
                FileHelper.copy(i, new File(c.getExternalFilesDir(null), DATABASE_NAME));
                i.close();
                i = null;
            }
        } catch (Throwable tr) {
            // Errors from opening, copying or closing all end here.
            Logger.e("EventsDatabase.ctor", "Could not export Database", tr);
        } finally {
            if (null != db) {
                db.close();
            }
            if (i != null) {
                try {
                    i.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
        }
    }

    /**
     * The reverse of exportDatabase: copies the file from the external files directory over the
     * database's own file. Any Throwable is logged and swallowed.
     */
    private void importDatabase(Context c) {
        SQLiteDatabase db = null;
        BufferedInputStream i = null;
        try {
            db = getReadableDatabase();
            if (null != db) {
                File target = new File(db.getPath());
                // The connection is closed before its file is overwritten, and db is set to null
                // for the finally block.
                db.close();
                db = null;
                // Reads from the path exportDatabase writes to, so an export followed by an import
                // puts back the same file.
                i = new BufferedInputStream(new FileInputStream(new File(c.getExternalFilesDir(null), DATABASE_NAME)));
                // Overwrites the database file in place.
                FileHelper.copy(i, target);
                i.close();
                i = null;
            }

        } catch (Throwable tr) {
            Logger.e("EventsDatabase.ctor", "Could not export Database", tr);
        } finally {
            if (null != db) {
                db.close();
            }
            if (i != null) {
                try {
                    i.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
        }
    }

}
