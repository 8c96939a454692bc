/*
 * Wraps the asset-backed SQLite helper so it knows the path of its own database file and can
 * delete that file. It forces a replacing upgrade on version change. It also turns a
 * NullPointerException thrown while opening the database into an SQLiteException.
 */
package com.elbedor.android.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.File;

/**
 * SQLiteAssetHelper that can delete its database file through {@link #reset()}.
 */

public class ElbedorSQLiteAssetHelper extends SQLiteAssetHelper {

    private final File databaseFile;

    public ElbedorSQLiteAssetHelper(Context context, String databaseName, String storageDirectory, SQLiteDatabase.CursorFactory factory, int dbVersion) {
        super(context, databaseName, storageDirectory, factory, dbVersion);
        // With no storage directory given, the path falls back to the app's dataDir plus
        // "/databases"; reset() deletes whatever file this path names.
        databaseFile = new File(storageDirectory == null ? context.getApplicationInfo().dataDir + "/databases" : storageDirectory, databaseName);
        // On a version change the library replaces the database with a fresh asset copy instead of
        // running upgrade scripts.
        setForcedUpgrade();
    }

    public ElbedorSQLiteAssetHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int version) {
        this(context, databaseName, null, factory, version);
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;
        try {
            db = super.getWritableDatabase();
        } catch (NullPointerException e) {
            throw new SQLiteException("Could not open database", e);
        }
        return db;
    }

    /**
     * Closes first so no open handle remains on the file; returns false if the file is absent or
     * cannot be deleted.
     */
    public boolean reset() {
        close();
        return databaseFile.delete();
    }
}
