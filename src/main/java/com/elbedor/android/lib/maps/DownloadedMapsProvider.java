/*
 * Content provider over two SQLite tables, "maps" and "boundingboxes", addressed by URIs that the
 * contract's matcher turns into tokens. Each operation matches its URI, turns the token into a
 * SelectionBuilder that names the table and, for item URIs, an _id filter, then adds the caller's
 * own selection on top. Queries on maps use an expanded builder that left-joins each map to its
 * bounding boxes and defines localized column aliases. Inserts, updates and deletes use the plain
 * table only, and each of them notifies the ContentResolver on the request URI. Batches run all
 * their operations inside one database transaction.
 */
package com.elbedor.android.lib.maps;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.db.util.SelectionBuilder;

import java.util.ArrayList;
import java.util.Arrays;

public class DownloadedMapsProvider extends ContentProvider {

    /**
     * Built in onCreate and used by every operation, which asks it for a readable or writable
     * database on each call.
     */
    private DownloadedMapsDatabase mOpenHelper;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        mOpenHelper = new DownloadedMapsDatabase(context);
        // Only the helper object is created here; no database is fetched until the first
        // operation.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The four known tokens map to a collection or a single-item MIME type, and any other URI
        // throws.
        final int match = DownloadedMapsContract.getUriMatcher().match(uri);
        switch (match) {
            case DownloadedMapsContract.DownloadedMaps.TOKEN:
                return DownloadedMapsContract.DownloadedMaps.getContentType();
            case DownloadedMapsContract.DownloadedMaps.TOKEN_ID:
                return DownloadedMapsContract.DownloadedMaps.getContentTypeItem();
            case DownloadedMapsContract.BoundingBoxes.TOKEN:
                return DownloadedMapsContract.BoundingBoxes.getContentType();
            case DownloadedMapsContract.BoundingBoxes.TOKEN_ID:
                return DownloadedMapsContract.BoundingBoxes.getContentTypeItem();
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.v("query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        final int match = DownloadedMapsContract.getUriMatcher().match(uri);
        // For a maps URI the join gives one row per bounding box, so a map with two boxes comes
        // back as two rows, and a map with none comes back as one row with null box columns.
        SelectionBuilder builder = buildExpandedSelection(uri, match);
        // The caller's selection and arguments are added after the URI filter, so on an item URI
        // both the _id condition and the caller's condition apply.
        return builder.where(selection, selectionArgs).query(db, projection, sortOrder);
    }

    @Override
    public Uri insert(@NonNull Uri uri, @NonNull ContentValues values) {
        Logger.v("insert(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = DownloadedMapsContract.getUriMatcher().match(uri);

        Uri result = null;
        // Only the two collection tokens are accepted, so an item URI falls through to the default
        // branch and throws.
        switch (match) {
            case DownloadedMapsContract.DownloadedMaps.TOKEN: {
                // insertOrThrow throws an SQLException on a constraint failure instead of
                // returning -1, so the returned URI always carries a real row id.
                long id = db.insertOrThrow("maps", null, values);
                result = DownloadedMapsContract.DownloadedMaps.buildUri(id);
                break;
            }
            case DownloadedMapsContract.BoundingBoxes.TOKEN: {
                // CONFLICT_REPLACE deletes any row that collides on a unique key and inserts the
                // new one, so re-inserting a box with an existing key replaces it instead of
                // failing.
                long id = db.insertWithOnConflict("boundingboxes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                result = DownloadedMapsContract.BoundingBoxes.buildUri(id);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // getContext() can return null, so the notification is skipped in that case. It is sent on
        // the exact URI that was written.
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        Logger.v("delete(uri=" + uri + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = DownloadedMapsContract.getUriMatcher().match(uri);
        // Deletes use the plain table with no join, so the caller's selection may only name
        // columns of that single table.
        final SelectionBuilder builder = buildSimpleSelection(uri, match);

        // The change notification below is sent even when zero rows matched.
        int rowsAffected = builder.where(selection, selectionArgs).delete(db);
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return rowsAffected;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Logger.v("update(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = DownloadedMapsContract.getUriMatcher().match(uri);
        // Same plain selection as delete, so the joined aliases from a query cannot be used in the
        // selection or in the values.
        final SelectionBuilder builder = buildSimpleSelection(uri, match);

        int rowsAffected = builder.where(selection, selectionArgs).update(db, values);
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return rowsAffected;
    }

    /**
     * The id is parsed from the URI and bound as an argument. For example, a maps item URI for id
     * 42 gives table "maps" with maps._id=? bound to "42".
     */
    private SelectionBuilder buildSimpleSelection(Uri uri, int uriMatch) {
        final SelectionBuilder builder = new SelectionBuilder();

        switch (uriMatch) {
            case DownloadedMapsContract.DownloadedMaps.TOKEN: {
                return builder.table("maps");
            }
            case DownloadedMapsContract.DownloadedMaps.TOKEN_ID: {
                long id = DownloadedMapsContract.DownloadedMaps.getId(uri);
                return builder.table("maps")
                        .where("maps._id=?", String.valueOf(id));
            }
            case DownloadedMapsContract.BoundingBoxes.TOKEN: {
                return builder.table("boundingboxes");
            }
            case DownloadedMapsContract.BoundingBoxes.TOKEN_ID: {
                long id = DownloadedMapsContract.BoundingBoxes.getId(uri);
                return builder.table("boundingboxes")
                        .where("boundingboxes._id=?", String.valueOf(id));
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

    }

    /**
     * Each operation's apply() calls back into this provider's insert, update or delete, and it is
     * passed the results so far so that later operations can refer back to earlier ones. If any
     * operation throws, setTransactionSuccessful is skipped and endTransaction rolls back the
     * whole batch. Per-operation change notifications are still sent before the commit.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /*** Build an advanced {@link SelectionBuilder} to match the requested
     * {@link Uri}. This is usually only used by {@link #query}, since it
     * performs table joins useful for {@link Cursor} data.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        // The join condition links maps._id to boundingboxes.mapId.
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            case DownloadedMapsContract.DownloadedMaps.TOKEN: {
                return mapMetaColumnsDownloadedMaps(builder.table(
                        "maps"
                                + " left outer join "
                                + "boundingboxes"
                                + " on " + "maps" + "." + "_id" + " = " + "boundingboxes" + "." + "mapId"));
            }
            case DownloadedMapsContract.DownloadedMaps.TOKEN_ID: {
                // The _id filter is qualified with "maps." because after the join both tables have
                // an _id column, and a bare name would be ambiguous.
                final long id = DownloadedMapsContract.DownloadedMaps.getId(uri);
                return mapMetaColumnsDownloadedMaps(builder.table(
                        "maps"
                                + " left outer join "
                                + "boundingboxes"
                                + " on " + "maps" + "." + "_id" + " = " + "boundingboxes" + "." + "mapId")
                        .where("maps" + "." + "_id" + "=?", String.valueOf(id)));
            }

            // Bounding boxes have no expanded form, so both of their tokens reuse the simple
            // selection.
            case DownloadedMapsContract.BoundingBoxes.TOKEN:
            case DownloadedMapsContract.BoundingBoxes.TOKEN_ID:{
                return buildSimpleSelection(uri, match);
            }

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Registers projection aliases on the builder. The three name aliases use coalesce, so a null
     * localized value falls back to the English column: a null localized name with name_en
     * "Vienna" yields "Vienna". The two wiki aliases have no fallback and map straight to the
     * localized column.
     */
    private SelectionBuilder mapMetaColumnsDownloadedMaps(SelectionBuilder builder) {
        builder.map("maps_name_localized",
                "coalesce(" + DownloadedMapsContract.DownloadedMaps.getLocalizedNameColumn() + ","
                        + "maps" + "." + "name_en" + ")");
        builder.map("maps_state_name_localized",
                "coalesce(" + DownloadedMapsContract.DownloadedMaps.getLocalizedStateNameColumn() + ","
                        + "maps" + "." + "state_name_en" + ")");
        builder.map("maps_country_name_localized",
                "coalesce(" + DownloadedMapsContract.DownloadedMaps.getLocalizedCountryNameColumn() + ","
                        + "maps" + "." + "country_name_en" + ")");
        builder.map("maps_wiki_article_localized",
                DownloadedMapsContract.DownloadedMaps.getLocalizedWikiArticleColumn());
        builder.map("maps_wiki_is_downloaded_localized",
                DownloadedMapsContract.DownloadedMaps.getLocalizedWikiIsDownloadedColumn());
        return builder;
    }

}
