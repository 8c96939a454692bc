/*
 * Exposes the events database through content URIs. Each call matches the URI against
 * EventsContract's matcher and turns the token into a table, a joined table or a MIME type. Reads
 * go through buildExpandedSelection, which adds the events-attributes join. Update and delete use
 * buildSimpleSelection, which handles single tables only. Changes notify observers of the given
 * URI unless they come from the sync adapter, and query cursors register on that URI to receive
 * those notifications.
 */
package com.elbedor.android.lib.hub.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.db.util.SelectionBuilder;
import com.elbedor.android.lib.hub.sync.SyncUtilities;

import java.util.ArrayList;
import java.util.Arrays;

public class EventsProvider extends ContentProvider
{
	/**
	 * Created in onCreate; the helper opens the file lazily on the first get*Database call.
	 */
	private EventsDatabase mOpenHelper;

	@Override
	public boolean onCreate()
	{
		final Context context = getContext();
		mOpenHelper = new EventsDatabase(context);
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
        switch (EventsContract.getUriMatcher().match(uri))
        {
        case EventsContract.TOKEN:
            return EventsContract.getContentType();
        case EventsContract.Events.TOKEN:
            return EventsContract.Events.getContentType();
        case EventsContract.Events.TOKEN_ID:
            return EventsContract.Events.getContentTypeItem();
        case EventsContract.Events.TOKEN_ATTRIBUTES:
            return EventsContract.Events.getContentTypeAttributes();
        // Both join URIs return the same directory type, since both yield lists of joined rows.
        case EventsContract.Events.TOKEN_ID_ATTRIBUTES:
            return EventsContract.Events.getContentTypeAttributes();
        case EventsContract.Attributes.TOKEN:
            return EventsContract.Attributes.getContentType();
        case EventsContract.Attributes.TOKEN_ID:
            return EventsContract.Attributes.getContentTypeItem();
        }

        throw new UnsupportedOperationException("Unknown uri: " + uri);
	}

	private void notifyChange(Uri uri)
	{
		// Skipped when SyncUtilities.isUriCalledFromSyncAdapter reports true. The false argument
		// asks the resolver not to request a network sync.
		if (!SyncUtilities.isUriCalledFromSyncAdapter(uri))
        {
            final Context context = getContext();
            if (context != null)
                context.getContentResolver().notifyChange(uri, null, false);
        }
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
								  String[] selectionArgs, String sortOrder)
	{
		Logger.v("EventsProvider.query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
		final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final int tokenMatch = EventsContract.getUriMatcher().match(uri);

        // The default order keeps each event's attribute rows together, so event 1 with attributes
        // 3 and 5 comes before event 2. A caller's sortOrder is used as given, and
        // events/#/attributes gets no default.
        if (tokenMatch == EventsContract.Events.TOKEN_ATTRIBUTES && sortOrder == null)
            sortOrder = EventsContract.Events.Cols.ID + "," + EventsContract.Attributes.Cols.ID;

        // The builder already holds the table or join and any id condition from the URI; the
        // caller's selection and arguments are added through where before querying.
        final Cursor cursor = buildExpandedSelection(uri, tokenMatch).where(selection, selectionArgs).query(db, projection, sortOrder);
        final Context context = getContext();
        // Registering the cursor on the request URI ties it to notifyChange calls made for that
        // URI.
        if (cursor != null && context != null)
            cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Logger.v("EventsProvider.insert(uri=" + uri + ", values=" + values.toString() + ")");
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final Uri result;

        // Only collection URIs accept inserts. The returned URI carries the new row id, so an
        // insert into events that gets id 42 returns .../events/42. insertOrThrow raises
        // SQLException instead of returning -1.
        switch (EventsContract.getUriMatcher().match(uri))
        {
        case EventsContract.Events.TOKEN:
            result = EventsContract.Events.buildUri(db.insertOrThrow(EventsContract.Events.TABLE, null, values));
            break;
        case EventsContract.Attributes.TOKEN:
            result = EventsContract.Attributes.buildUri(db.insertOrThrow(EventsContract.Attributes.TABLE, null, values));
            break;
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Observers are notified on the collection URI that was passed in, not on the returned
        // item URI.
        notifyChange(uri);
		return result;
	}

	@Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		Logger.v("EventsProvider.delete(uri=" + uri + ")");
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int tokenMatch = EventsContract.getUriMatcher().match(uri);
        // The root URI wipes both tables through reset and reports 1 however many rows were
        // removed; the selection is ignored.
        if (tokenMatch == EventsContract.TOKEN)
        {
            mOpenHelper.reset(db);
            notifyChange(uri);
            return 1;
        }

        // Join and unmatched URIs throw UnsupportedOperationException inside buildSimpleSelection.
        final int result = buildSimpleSelection(uri, tokenMatch).where(selection, selectionArgs).delete(db);

        notifyChange(uri);
		return result;
	}

	@Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		Logger.v("EventsProvider.update(uri=" + uri + ", values=" + values.toString() + ")");
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		// Updates target a single table, so a join URI throws here, as an unmatched one does.
		final int result = buildSimpleSelection(uri, EventsContract.getUriMatcher().match(uri)).where(selection, selectionArgs).update(db, values);

		notifyChange(uri);
		return result;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
	{
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // If this connection is already in a transaction, the batch joins it and leaves the commit
        // to that caller; otherwise the batch opens and owns its own.
        boolean wasInTransaction = db.inTransaction();
        if (!wasInTransaction)
            db.beginTransaction();
        try
        {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++)
                results[i] = operations.get(i).apply(this, results, i);
            if (!wasInTransaction)
                db.setTransactionSuccessful();
            return results;
        }
        finally
        {
            // If any operation threw, success was never marked, so ending the transaction rolls
            // all of them back.
            if (!wasInTransaction)
                db.endTransaction();
        }
	}

	/**
	 * Build a simple {@link SelectionBuilder} to match the requested
	 * {@link Uri}. This is used by {@link #update} and {@link #delete}
	 * operations.
	 */
	private SelectionBuilder buildSimpleSelection(Uri uri, int tokenMatch)
	{
		final SelectionBuilder builder = new SelectionBuilder();
		switch (tokenMatch)
		{
			case EventsContract.Events.TOKEN:
			{
				return builder.table(EventsContract.Events.TABLE);
			}
			case EventsContract.Events.TOKEN_ID:
			{
				// For .../events/42 this adds events._id=? with argument 42, ahead of any caller
				// selection.
				final long id = EventsContract.Events.getId(uri);
				return builder.table(EventsContract.Events.TABLE).where(EventsContract.Events.Cols.ID + "=?", String.valueOf(id));
			}
			case EventsContract.Attributes.TOKEN:
			{
				return builder.table(EventsContract.Attributes.TABLE);
			}
			case EventsContract.Attributes.TOKEN_ID:
			{
				final long id = EventsContract.Attributes.getId(uri);
				return builder.table(EventsContract.Attributes.TABLE).where(EventsContract.Attributes.Cols.ID + "=?", String.valueOf(id));
			}
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	/**
	 * Build an advanced {@link SelectionBuilder} to match the requested
	 * {@link Uri}. This is usually only used by {@link #query}, since it
	 * performs table joins useful for {@link Cursor} data.
	 */
	private SelectionBuilder buildExpandedSelection(Uri uri, int tokenMatch)
	{
		// Only events/attributes and events/#/attributes use the join. The root URI has no case
		// here, so querying it throws.
		switch (tokenMatch)
		{
			case EventsContract.Events.TOKEN_ID:
            case EventsContract.Attributes.TOKEN_ID:
			case EventsContract.Events.TOKEN:
            case EventsContract.Attributes.TOKEN:
			{
				return buildSimpleSelection(uri, tokenMatch);
			}
            case EventsContract.Events.TOKEN_ATTRIBUTES:
            {
                return new SelectionBuilder().table(EventsDatabase.Joins.EVENTS_JOIN_ATTRIBUTES);
            }
            case EventsContract.Events.TOKEN_ID_ATTRIBUTES:
            {
                final long id = EventsContract.Events.getId(uri);
                // Filters on the qualified events._id, because the join also has an attributes _id
                // column.
                return new SelectionBuilder().table(EventsDatabase.Joins.EVENTS_JOIN_ATTRIBUTES).where(EventsContract.Events.Cols.ID + "=?", String.valueOf(id));
            }

          	default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}
}
