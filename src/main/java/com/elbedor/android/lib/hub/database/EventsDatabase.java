/*
 * Defines and opens the SQLite file behind the events provider: an events table, plus an
 * attributes table whose rows reference an event. onConfigure sets a busy timeout and, outside
 * release builds, turns on foreign key checks before the helper creates or opens the schema. The
 * provider gets its databases from this helper and calls reset to drop and recreate both tables.
 * The Joins string gives the provider its events-with-attributes source for queries.
 */
package com.elbedor.android.lib.hub.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.FileHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/* package */
class EventsDatabase extends SQLiteOpenHelper
{
	private static final int BUSY_TIMEOUT_MS = 5000;

	interface Joins
	{
        /**
         * A left outer join, so an event without attributes still yields one row with null
         * attribute columns. The ON clause uses qualified names because both tables have _id.
         */
        String EVENTS_JOIN_ATTRIBUTES =
                EventsContract.Events.TABLE + " "
                        + "left outer join "
                        + EventsContract.Attributes.TABLE + " "
                        + "on "
                        + EventsContract.Events.Cols.ID
                        + " = "
                        + EventsContract.Attributes.Cols.EVENT_ID;
	}

	private static final String DATABASE_NAME = "events.sqlite";
	/**
	 * onUpgrade does nothing, so raising this number opens the existing file with its old schema
	 * unchanged.
	 */
	private static final int DATABASE_VERSION = 1;

    /**
     * ON CONFLICT REPLACE makes an insert with an existing _id replace that row instead of
     * failing. The date defaults are epoch milliseconds at whole-second precision: strftime('%s')
     * yields seconds, which are multiplied by 1000. syncDate defaults to 0.
     */
    private static final String CREATE_TABLE_EVENTS =
            "CREATE TABLE " + EventsContract.Events.TABLE + "("
                    + EventsContract.Events.ColNames.ID + " INTEGER NOT NULL,"
                    + EventsContract.Events.ColNames.UUID + " TEXT NOT NULL,"
                    + EventsContract.Events.ColNames.EVENT_NAME + " TEXT NOT NULL,"
                    + EventsContract.Events.ColNames.EVENT_TIME + " INTEGER NOT NULL,"
                    + EventsContract.Events.ColNames.APP_VERSION_CODE + " INTEGER NOT NULL,"
                    + EventsContract.Events.ColNames.CREATE_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000),"
                    + EventsContract.Events.ColNames.MODIFY_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000),"
                    + EventsContract.Events.ColNames.SYNC_DATE + " INTEGER NOT NULL DEFAULT 0,"
                    + "PRIMARY KEY(" + EventsContract.Events.ColNames.ID + ") ON CONFLICT REPLACE"
                    + ")";

    /**
     * The reference to events cascades updates and deletes and, being deferred, is checked at
     * commit. SQLite enforces it only when foreign keys are enabled, which onConfigure does for
     * non-release builds only.
     */
    private static final String CREATE_TABLE_ATTRIBUTES =
            "CREATE TABLE " + EventsContract.Attributes.TABLE + "("
                    + EventsContract.Attributes.ColNames.ID + " INTEGER NOT NULL,"
                    + EventsContract.Attributes.ColNames.EVENT_ID + " INTEGER NOT NULL,"
                    + EventsContract.Attributes.ColNames.KEY + " TEXT NOT NULL,"
                    + EventsContract.Attributes.ColNames.VALUE + " TEXT NOT NULL,"
                    + EventsContract.Attributes.ColNames.CREATE_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000),"
                    + EventsContract.Attributes.ColNames.MODIFY_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000),"
                    + EventsContract.Attributes.ColNames.SYNC_DATE + " INTEGER NOT NULL DEFAULT 0,"
                    + "PRIMARY KEY(" + EventsContract.Attributes.ColNames.ID + ") ON CONFLICT REPLACE,"
                    + "FOREIGN KEY(" + EventsContract.Attributes.ColNames.EVENT_ID + ") REFERENCES "
                    + EventsContract.Events.TABLE + "(" + EventsContract.Events.ColNames.ID + ")"
                    + " ON UPDATE CASCADE ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED"
                    + ")";

    /* package */
    EventsDatabase(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/* package */
	void reset(SQLiteDatabase db)
	{
		// Drops and recreates both tables in one transaction, attributes first since it references
		// events. If a drop or create throws, setTransactionSuccessful is skipped and
		// endTransaction rolls everything back.
		db.beginTransaction();
		try
		{
			db.execSQL("drop table " + EventsContract.Attributes.TABLE);
			db.execSQL("drop table " + EventsContract.Events.TABLE);
			onCreate(db);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	@Override
	public void onConfigure(SQLiteDatabase db)
	{
		super.onConfigure(db);

		HubDatabase.execPragma(db, "PRAGMA busy_timeout = " + BUSY_TIMEOUT_MS + ";");

		// Any build type other than exactly release, a null one included, enables foreign keys.
		if (!"release".equals(ElbedorBuildConfig.getBuildType()))
			db.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(CREATE_TABLE_EVENTS);
		db.execSQL(CREATE_TABLE_ATTRIBUTES);
	}

	/**
	 * Opens the database only to learn its file path, then closes it, so the file is read while
	 * this helper holds no connection. The stream goes to FileHelper.copy, aimed at DATABASE_NAME
	 * in the app's external files directory. Any failure is logged and swallowed.
	 */
	private void exportDatabase(Context context)
	{
		SQLiteDatabase db = null;
		BufferedInputStream databaseFile = null;
		try
		{
			db = getReadableDatabase();
			if (db != null)
			{
				final File database = new File(db.getPath());
				db.close();
				db = null;

				databaseFile = new BufferedInputStream(new FileInputStream(database));
				FileHelper.copy(databaseFile, new File(context.getExternalFilesDir(null), DATABASE_NAME));
				databaseFile.close();
				databaseFile = null;
			}
		}
		catch (Throwable t)
		{
			Logger.e("EventsDatabase.ctor", "Could not export Database", t);
		}
		finally
		{
			// Each close above is followed by setting the variable to null, so these checks only
			// close what an exception left open.
			if (db != null)
				db.close();
			if (databaseFile != null)
			{
				try
				{
					databaseFile.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	/**
	 * Mirrors exportDatabase in the other direction. It closes the helper's connection, then reads
	 * the file in the external files directory toward the path the helper reported.
	 */
	private void importDatabase(Context context)
	{
		SQLiteDatabase db = null;
		BufferedInputStream databaseFile = null;
		try
		{
			db = getReadableDatabase();
			if (db != null)
			{
				final File database = new File(db.getPath());
				db.close();
				db = null;

				databaseFile = new BufferedInputStream(new FileInputStream(new File(context.getExternalFilesDir(null), DATABASE_NAME)));
				FileHelper.copy(databaseFile, database);
				databaseFile.close();
				databaseFile = null;
			}
		}
		catch (Throwable t)
		{
			Logger.e("EventsDatabase.ctor", "Could not export Database", t);
		}
		finally
		{
			if (db != null)
				db.close();
			if (databaseFile != null)
			{
				try
				{
					databaseFile.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
