/*
 * Serves the hub data as a ContentProvider backed by the SQLite database that HubDatabase opens.
 * Each call first turns its URI into an integer token with the HubContract URI matcher, and a
 * switch on that token picks the table, the joins and any row-id filter. Reads go through
 * buildExpandedSelection, which can join related tables and map computed meta columns. Updates and
 * deletes go through buildSimpleSelection, which targets a single table. Inserts call
 * insertOrThrow on the matching table directly. After every write, notifyChange tells observers,
 * and shouldTriggerSync decides whether that notice also asks for a network sync; applyBatch wraps
 * several operations in one transaction guarded by a static lock.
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

/**
 * Provider that stores {@link HubContract} data.
 */
public class HubProvider extends ContentProvider {

    // tokens returned by the HubContract uri matcher
    private static final int ROOT = 0;

    /**
     * Tokens come in blocks of one hundred per resource: the base value is the collection, +1 is a
     * single row addressed by id, and, where present, +2 and +3 are the joined "details"
     * collection and single row.
     */
    private static final int USERS = 100;
    private static final int USERS_ID = 101;

    private static final int PROPERTIES = 200;
    private static final int PROPERTIES_ID = 201;

    private static final int DOWNSYNCTIMESTAMPS = 300;
    private static final int DOWNSYNCTIMESTAMPS_ID = 301;

    private static final int TAGS = 400;
    private static final int TAGS_ID = 401;
    private static final int TAGS_DETAILS = 402;
    private static final int TAGS_ID_DETAILS = 403;

    private static final int USERTAGS = 500;
    private static final int USERTAGS_ID = 501;

    private static final int MESSAGES = 600;
    private static final int MESSAGES_ID = 601;
    private static final int MESSAGES_DETAILS = 602;
    private static final int MESSAGES_ID_DETAILS = 603;

    private static final int USERMESSAGES = 700;
    private static final int USERMESSAGES_ID = 701;

    private static final int PLACES = 800;
    private static final int PLACES_ID = 801;
    private static final int PLACES_DETAILS = 802;
    private static final int PLACES_ID_DETAILS = 803;

    private static final int USERPLACES = 900;
    private static final int USERPLACES_ID = 901;

    private static final int LISTS = 1000;
    private static final int LISTS_ID = 1001;
    private static final int LISTS_DETAILS = 1002;
    private static final int LISTS_ID_DETAILS = 1003;
    /**
     * Sub-resources of a single list, addressed through the list's id; getType gives this one the
     * PlaceAnnotations collection type.
     */
    private static final int LISTS_ID_PLACEANNOTATIONS = 1004;
    /**
     * Read with a DISTINCT query in query(), so each category combination of the list's places
     * comes back only once.
     */
    private static final int LISTS_ID_PRIMARYCATEGORYIDS = 1005;

    private static final int LISTPLACES = 1100;
    private static final int LISTPLACES_ID = 1101;

    private static final int PLACEANNOTATIONS = 1200;
    private static final int PLACEANNOTATIONS_ID = 1201;

    /**
     * Static, so it is shared by every instance of this provider in the process; it only guards
     * the inTransaction check together with beginTransaction, and endTransaction, in applyBatch.
     */
    private static final Object transactionLock = new Object();
    /**
     * Set once in onCreate; every query, insert, update, delete and batch fetches its database
     * from this helper with getWritableDatabase.
     */
    private HubDatabase mOpenHelper;

    /** {@inheritDoc} */
    @Override
    public boolean onCreate() {
        final Context context = getContext();
        // Only the helper is constructed here; the database itself is obtained later, on each
        // operation.
        mOpenHelper = new HubDatabase(context);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String getType(Uri uri) {
        // Route based on the incoming URI pattern
        final int match = HubContract.getUriMatcher().match(uri);
        // Each collection token maps to the contract's collection type and each id token to its
        // item type; an unmatched URI falls to the exception at the end.
        switch (match) {
            case ROOT:
                // The root URI has its own type, and delete treats it as a request to reset the
                // whole database.
                return HubContract.getContentType();

            case USERS:
                return HubContract.Users.getContentType();
            case USERS_ID:
                return HubContract.Users.getContentTypeItem();

                
            case PROPERTIES:
                return HubContract.Properties.getContentType();
            case PROPERTIES_ID:
                return HubContract.Properties.getContentTypeItem();

                
                
            case DOWNSYNCTIMESTAMPS:
                return HubContract.DownsyncTimestamps.getContentType();
            case DOWNSYNCTIMESTAMPS_ID:
                return HubContract.DownsyncTimestamps.getContentTypeItem();

                
                
            case TAGS:
                return HubContract.Tags.getContentType();
            case TAGS_ID:
                return HubContract.Tags.getContentTypeItem();
            // The details URIs return the joined "user" type for both the collection and the
            // single-row form, because both come from the same join in buildExpandedSelection.
            case TAGS_DETAILS:
                return HubContract.Tags.getContentTypeUserTags();
            case TAGS_ID_DETAILS:
                return HubContract.Tags.getContentTypeUserTags();

            case USERTAGS:
                return HubContract.UserTags.getContentType();
            case USERTAGS_ID:
                return HubContract.UserTags.getContentTypeItem();

                
                
            case MESSAGES:
                return HubContract.Messages.getContentType();
            case MESSAGES_ID:
                return HubContract.Messages.getContentTypeItem();
            case MESSAGES_DETAILS:
                return HubContract.Messages.getContentTypeUserMessages();
            case MESSAGES_ID_DETAILS:
                return HubContract.Messages.getContentTypeUserMessages();                

            case USERMESSAGES:
                return HubContract.UserMessages.getContentType();
            case USERMESSAGES_ID:
                return HubContract.UserMessages.getContentTypeItem();

                
                
            case PLACES:
                return HubContract.Places.getContentType();
            case PLACES_ID:
                return HubContract.Places.getContentTypeItem();
            case PLACES_DETAILS:
                return HubContract.Places.getContentTypeUserPlaces();
            case PLACES_ID_DETAILS:
                return HubContract.Places.getContentTypeUserPlaces();                

            case USERPLACES:
                return HubContract.UserPlaces.getContentType();
            case USERPLACES_ID:
                return HubContract.UserPlaces.getContentTypeItem();

                
            
            case LISTS:
                return HubContract.Lists.getContentType();
            case LISTS_ID:
                return HubContract.Lists.getContentTypeItem();
            case LISTS_DETAILS:
                return HubContract.Lists.getContentTypeListPlaces();
            case LISTS_ID_DETAILS:
                return HubContract.Lists.getContentTypeListPlaces();
            // Annotations reached through a list report the PlaceAnnotations collection type, the
            // same as the top-level PLACEANNOTATIONS token below.
            case LISTS_ID_PLACEANNOTATIONS:
                return HubContract.PlaceAnnotations.getContentType();
            // Primary category ids exist only as this list sub-resource, so they have no item
            // type.
            case LISTS_ID_PRIMARYCATEGORYIDS:
                return HubContract.PrimaryCategoryIds.getContentType();
                

            case LISTPLACES:
                return HubContract.ListPlaces.getContentType();
            case LISTPLACES_ID:
                return HubContract.ListPlaces.getContentTypeItem();

                
            case PLACEANNOTATIONS:
                return HubContract.PlaceAnnotations.getContentType();                
            case PLACEANNOTATIONS_ID:
                return HubContract.PlaceAnnotations.getContentTypeItem();
                
            // No-match URIs, and tokens left out of this switch, end here with an
            // UnsupportedOperationException.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Decides the syncToNetwork flag passed to notifyChange after a write. The base and id tokens
     * of users, properties, user tags, user messages, places, user places, lists and list places
     * return true; root, sync timestamps, tags and messages return false. Tokens absent from this
     * switch, such as the details and annotation tokens, throw. Writes only reach this after
     * insert, or buildSimpleSelection, has accepted the token, and each token those accept is
     * listed here.
     */
    private boolean shouldTriggerSync(final int uriToken) {
        switch (uriToken) {
            case ROOT:
                return false;

            case USERS:
                return true;
            case USERS_ID:
                return true;

                
                
            case PROPERTIES:
                return true;
            case PROPERTIES_ID:
                return true;
                
                
                
            // Sync timestamps are local bookkeeping rows, so changing them never asks for a
            // network sync.
            case DOWNSYNCTIMESTAMPS:
                return false;
            case DOWNSYNCTIMESTAMPS_ID:
                return false;

                
                
            // Tags and messages return false while their user-specific companion tables return
            // true.
            case TAGS:
                return false;
            case TAGS_ID:
                return false;

            case USERTAGS:
                return true;
            case USERTAGS_ID:
                return true;

                
                
            case MESSAGES:
                return false;
            case MESSAGES_ID:
                return false;

            case USERMESSAGES:
                return true;
            case USERMESSAGES_ID:
                return true;

                
                
            case PLACES:
                return true;
            case PLACES_ID:
                return true;

            case USERPLACES:
                return true;
            case USERPLACES_ID:
                return true;

                

            case LISTS:
                return true;
            case LISTS_ID:
                return true;
                
            case LISTPLACES:
                return true;
            case LISTPLACES_ID:
                return true;
                
            default:
                throw new UnsupportedOperationException("Unknown token: " + uriToken);
        }
    }
    
    /**
     * Notifies observers of a change to the given uri, unless the uri comes from the sync adapter.
     */
    private void notifyChange(final Uri uri, final boolean syncToNetwork) {
        // Writes whose URI SyncUtilities flags as coming from the sync adapter get no notification
        // at all, so neither observers nor a sync request are triggered by them.
        if (SyncUtilities.isUriCalledFromSyncAdapter(uri)) return;
        final Context context = getContext();
        // getContext can return null, and then nothing is sent. The null observer means no
        // observer is excluded, and syncToNetwork carries the result of shouldTriggerSync.
        if (null != context) context.getContentResolver().notifyChange(uri, null, syncToNetwork);
    }    

    /** {@inheritDoc} */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Logger.v("HubProvider.query", "uri=" + uri + ", proj=" + Arrays.toString(projection));
        // Reads also use the writable database handle from the helper.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = HubContract.getUriMatcher().match(uri);
        // The URI decides the tables, any joins and any id filter; the caller's selection and
        // arguments are then added to the builder with where.
        final SelectionBuilder builder = buildExpandedSelection(uri, match).where(selection, selectionArgs);
        switch (match) {
            // Only the primary-category sub-resource asks for distinct rows. Many places in one
            // list share a category, so without DISTINCT each category would repeat once per
            // place. The null arguments leave group-by, having and limit unset.
            case LISTS_ID_PRIMARYCATEGORYIDS:
                // distinct primary categories requested
                return builder.query(db, true, projection, null, null, sortOrder, null);
            default: // fall through
        }

        // Every other matched token runs a plain query with the given projection and sort order.
        return builder.query(db, projection, sortOrder);
    }

    /** {@inheritDoc} */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Logger.v("HubProvider.insert", "uri=" + uri + ", values=" + values.toString());
        // Each case below inserts into exactly one table; joined and details URIs are not accepted
        // here.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = HubContract.getUriMatcher().match(uri);
        Uri result;
        switch (match) {
            case USERS:
                // insertOrThrow raises an SQLException on failure instead of returning -1, so the
                // id passed to buildUri is always a real row id. For example, a new users row with
                // id 5 yields the Users item URI built from 5.
                result = HubContract.Users.buildUri(db.insertOrThrow("users", null, values));
                break;

            case PROPERTIES:
                result = HubContract.Properties.buildUri(db.insertOrThrow("properties", null, values));
                break;
                
            case DOWNSYNCTIMESTAMPS:
                result = HubContract.DownsyncTimestamps.buildUri(db.insertOrThrow("downsynctimestamps", null, values));
                break;
                
            case TAGS:
                result = HubContract.Tags.buildUri(db.insertOrThrow("tags", null, values));
                break;

            case USERTAGS:
                result = HubContract.UserTags.buildUri(db.insertOrThrow("usertags", null, values));
                break;

                
            case MESSAGES:
                result = HubContract.Messages.buildUri(db.insertOrThrow("messages", null, values));
                break;
                
            case USERMESSAGES:
                result = HubContract.UserMessages.buildUri(db.insertOrThrow("usermessages", null, values));
                break;
                

                
            case PLACES:
                result = HubContract.Places.buildUri(db.insertOrThrow("places", null, values));
                break;
                
            case USERPLACES:
                result = HubContract.UserPlaces.buildUri(db.insertOrThrow("userplaces", null, values));
                break;
                

                
            case LISTS:
                result = HubContract.Lists.buildUri(db.insertOrThrow("lists", null, values));
                break;
                
            case LISTPLACES:
                result = HubContract.ListPlaces.buildUri(db.insertOrThrow("listplaces", null, values));
                break;

            // Place annotations exist only as joined views over listplaces, places, lists and
            // userplaces, so an insert falls through to the exception like any id or details URI.
            case PLACEANNOTATIONS:
            
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Runs only after a successful insert, since every non-inserting case has already thrown;
        // the notification goes to the collection URI that was passed in.
        notifyChange(uri, shouldTriggerSync(match));
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Logger.v("HubProvider.delete", "uri=" + uri);
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = HubContract.getUriMatcher().match(uri);
        int deletingRowsCount;
        
        // The root token bypasses the selection builder. mOpenHelper.reset empties everything,
        // observers are told without a sync request, and the fixed return value is 1 whatever
        // number of rows was removed.
        if (match == ROOT) { // deleting the root resets the whole database
            mOpenHelper.reset(db);
            this.notifyChange(uri, false);
            return 1;
        }

        // Deletes accept only base and id tokens; a details or annotation URI makes
        // buildSimpleSelection throw before anything is deleted.
        final SelectionBuilder builder = buildSimpleSelection(uri, match).where(selection, selectionArgs);
        // The count comes from the builder's delete, so it is the number of rows that matched both
        // the URI filter and the caller's selection.
        deletingRowsCount = builder.delete(db);
        notifyChange(uri, shouldTriggerSync(match));
        return deletingRowsCount;
    }

    /** {@inheritDoc} */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Logger.v("HubProvider.update", "uri=" + uri + ", values=" + values.toString());
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = HubContract.getUriMatcher().match(uri);
        int updatingRowsCount;

        // As in delete, only single-table URIs are accepted; a by-id URI limits the update to that
        // row before the caller's selection is added.
        final SelectionBuilder builder = buildSimpleSelection(uri, match).where(selection, selectionArgs);
        updatingRowsCount = builder.update(db, values);
        // Notification follows even when zero rows changed.
        notifyChange(uri, shouldTriggerSync(match));
        return updatingRowsCount;
    }

    /** {@inheritDoc} */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Results are kept by position, so result i always belongs to operation i.
        final int numOperations = operations.size();
        final ContentProviderResult[] results = new ContentProviderResult[numOperations];
        final boolean yieldAllowed;
        synchronized (transactionLock) {
            // A transaction is opened only for more than one operation and only when none is
            // already active on this database. A batch applied inside an outer transaction
            // therefore joins it instead of nesting, and a single operation runs without one.
            yieldAllowed = numOperations > 1 && !db.inTransaction();
            if (yieldAllowed) db.beginTransaction();
        }
        try {
            for (int i = 0; i < numOperations; i++) {
                // Each operation calls back into insert, update or delete on this provider, so
                // every step still notifies separately. Passing the results array and index lets
                // an operation read values back from earlier results in the same batch.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only when every operation returned normally. If any operation throws, this
            // is skipped, and endTransaction in the finally block rolls the whole batch back.
            if (yieldAllowed) db.setTransactionSuccessful();
        } finally {
            synchronized (transactionLock) {
                // Ends only a transaction this call began, under the same lock used to begin it.
                if (yieldAllowed) db.endTransaction();
            }
        }
        return results;
    }

    /**
     * Build a simple {@link com.elbedor.android.lib.db.util.SelectionBuilder} to match the requested
     * {@link Uri}. Used for {@link #update} and {@link #delete} operations.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri, final int match) {
        // Each call gets a fresh builder, so filters from earlier requests never carry over.
        final SelectionBuilder builder = new SelectionBuilder();

        switch (match) {
            case USERS: 
                return builder.table("users");
            case USERS_ID:
                // The row id is read from the URI and bound as a string argument rather than
                // written into the SQL. For example, a users URI for id 42 yields table users with
                // users._id=? and the argument "42".
                long usersId = HubContract.Users.getId(uri);
                return builder.table("users").where("users._id=?", String.valueOf(usersId));

                
            case PROPERTIES: 
                return builder.table("properties");
            case PROPERTIES_ID:
                long propId = HubContract.Properties.getId(uri);
                return builder.table("properties").where("properties._id=?", String.valueOf(propId));
                
                
                
            case DOWNSYNCTIMESTAMPS: 
                return builder.table("downsynctimestamps");
            case DOWNSYNCTIMESTAMPS_ID:
                long downSynctimestampsId = HubContract.DownsyncTimestamps.getId(uri);
                return builder.table("downsynctimestamps").where("downsynctimestamps._id=?", String.valueOf(downSynctimestampsId));
                
                
                
            case TAGS: 
                return builder.table("tags");
            case TAGS_ID: 
                long tagsId = HubContract.Tags.getId(uri);
                return builder.table("tags").where("tags._id=?", String.valueOf(tagsId));

            case USERTAGS: 
                return builder.table("usertags");
            case USERTAGS_ID: 
                long usertagsId = HubContract.UserTags.getId(uri);
                return builder.table("usertags").where("usertags._id=?", String.valueOf(usertagsId));
                
                
                
            case MESSAGES: 
                return builder.table("messages");
            case MESSAGES_ID: 
                long msgId = HubContract.Messages.getId(uri);
                return builder.table("messages").where("messages._id=?", String.valueOf(msgId));

                
            case USERMESSAGES: 
                return builder.table("usermessages");
            case USERMESSAGES_ID: 
                long usermsgId = HubContract.UserMessages.getId(uri);
                return builder.table("usermessages").where("usermessages._id=?", String.valueOf(usermsgId));
                
                
                
            case PLACES: 
                return builder.table("places");
            case PLACES_ID: 
                long placesId = HubContract.Places.getId(uri);
                return builder.table("places").where("places._id=?", String.valueOf(placesId));


            case USERPLACES: 
                return builder.table("userplaces");
            case USERPLACES_ID: 
                long userplacesId = HubContract.UserPlaces.getId(uri);
                return builder.table("userplaces").where("userplaces._id=?", String.valueOf(userplacesId));
                
                
                
            case LISTS: 
                return builder.table("lists");
            case LISTS_ID: 
                long listsId = HubContract.Lists.getId(uri);
                return builder.table("lists").where("lists._id=?", String.valueOf(listsId));

                
                
            case LISTPLACES: 
                return builder.table("listplaces");
            case LISTPLACES_ID: 
                long listplacesId = HubContract.ListPlaces.getId(uri);
                return builder.table("listplaces").where("listplaces._id=?", String.valueOf(listplacesId));
                

                
                
            // Place annotations have no single backing table to update or delete, so they are
            // rejected together with unknown tokens.
            case PLACEANNOTATIONS:
                
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Build an advanced {@link com.elbedor.android.lib.db.util.SelectionBuilder} to match the requested
     * {@link Uri}. This is usually enough to support {@link #query} operations.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, final int match) {
        // care in deciding which detail rows to join in the query
        switch (match) {
            // Left outer joins keep every list even when it has no places; such a list comes back
            // as one row with null place and user-place columns. A list with three places yields
            // three rows.
            case LISTS_DETAILS:
                return new SelectionBuilder()
                       .table("lists left outer join listplaces on lists._id = listplaces.listId left outer join places on listplaces.placeId = places._id left outer join userplaces on places._id = userplaces._id");
            // Same join, restricted by lists._id, so one list comes back as one row per place it
            // contains.
            case LISTS_ID_DETAILS:
                long listId_details = HubContract.Lists.getId(uri);
                return new SelectionBuilder()
                       .table("lists left outer join listplaces on lists._id = listplaces.listId left outer join places on listplaces.placeId = places._id left outer join userplaces on places._id = userplaces._id")
                       .where("lists._id=?", String.valueOf(listId_details));

            // The join starts from listplaces, so each row is one place's membership in the list,
            // carrying its place, list and user-place columns. The annotation meta columns are
            // then mapped onto it.
            case LISTS_ID_PLACEANNOTATIONS:
                long listId_placeAnnotations = HubContract.Lists.getId(uri);
                return mapMetaColumnsMapDisplaySaves(new SelectionBuilder()
                       .table("listplaces left outer join places on listplaces.placeId = places._id left outer join lists on listplaces.listId = lists._id left outer join userplaces on places._id = userplaces._id")
                       .where("lists._id=?", String.valueOf(listId_placeAnnotations)));

            // Only listplaces and places are joined, filtered on listplaces.listId. Together with
            // the DISTINCT query in query(), this returns each category combination once.
            case LISTS_ID_PRIMARYCATEGORYIDS:
                long listId_primaryCategoryIds = HubContract.Lists.getId(uri);
                return mapMetaColumnsPrimaryCategoryIds(new SelectionBuilder()
                       .table("listplaces left outer join places on listplaces.placeId = places._id")
                       .where("listplaces.listId=?", String.valueOf(listId_primaryCategoryIds)));

            // Plain list reads need no join, so they reuse the same single-table selection as
            // update and delete.
            case LISTS:
            case LISTS_ID:
                return buildSimpleSelection(uri, match);

                
                
            // Filters on the list-place row's own id, giving at most one row, with its place, list
            // and user-place columns joined in.
            case LISTPLACES_ID:
                long listPlaceId = HubContract.ListPlaces.getId(uri);
                return new SelectionBuilder()
                       .table("listplaces left outer join places on listplaces.placeId = places._id left outer join lists on listplaces.listId = lists._id left outer join userplaces on places._id = userplaces._id")
                       .where("listplaces._id=?", String.valueOf(listPlaceId));
                    
            // Unfiltered form of the same four-table join, giving one row per list-place entry.
            case LISTPLACES:
                return new SelectionBuilder()
                        .table("listplaces left outer join places on listplaces.placeId = places._id left outer join lists on listplaces.listId = lists._id left outer join userplaces on places._id = userplaces._id");
                
                
                
            // userplaces and places are joined on the same _id, so a user-place row picks up the
            // place columns with the same id.
            case USERPLACES:
                return new SelectionBuilder()
                       .table("userplaces left outer join places on userplaces._id = places._id");
                
            case USERPLACES_ID:
                long userplaceId = HubContract.UserPlaces.getId(uri);
                return new SelectionBuilder()
                       .table("userplaces left outer join places on userplaces._id = places._id")
                       .where("userplaces._id=?", String.valueOf(userplaceId));

                
                
            // Tags join usertags on the shared _id; a tag with no user row still appears, with
            // null user-tag columns.
            case TAGS_DETAILS:
                return new SelectionBuilder()
                       .table("tags left outer join usertags on tags._id = usertags._id");
                
            case TAGS_ID_DETAILS:
                long tagId_details = HubContract.Tags.getId(uri);
                return new SelectionBuilder()
                       .table("tags left outer join usertags on tags._id = usertags._id")
                       .where("tags._id=?", String.valueOf(tagId_details));

            case TAGS:
            case TAGS_ID:
                return buildSimpleSelection(uri, match);

            case USERTAGS:
            case USERTAGS_ID:
                return buildSimpleSelection(uri, match);

                

            // Same pattern as tags: messages joined to usermessages on the shared _id.
            case MESSAGES_DETAILS:
                return new SelectionBuilder()
                       .table("messages left outer join usermessages on messages._id = usermessages._id");
                
            case MESSAGES_ID_DETAILS:
                long msgId_details = HubContract.Messages.getId(uri);
                return new SelectionBuilder()
                       .table("messages left outer join usermessages on messages._id = usermessages._id")
                       .where("messages._id=?", String.valueOf(msgId_details));

            case MESSAGES:
            case MESSAGES_ID:
                return buildSimpleSelection(uri, match);

            case USERMESSAGES:
            case USERMESSAGES_ID:
                return buildSimpleSelection(uri, match);

                
                
            // Places joined with their userplaces row by the shared _id.
            case PLACES_DETAILS:
                return new SelectionBuilder()
                       .table("places left outer join userplaces on places._id = userplaces._id");

            case PLACES_ID_DETAILS:
                long placeId = HubContract.Places.getId(uri);
                return new SelectionBuilder()
                       .table("places left outer join userplaces on places._id = userplaces._id")
                       .where("places._id=?", String.valueOf(placeId));
                
            case PLACES:
            case PLACES_ID:
                return buildSimpleSelection(uri, match);

                
                
                
            case USERS:
            case USERS_ID:
                return buildSimpleSelection(uri, match);

            case PROPERTIES:
            case PROPERTIES_ID:
                return buildSimpleSelection(uri, match);

            case DOWNSYNCTIMESTAMPS:
            case DOWNSYNCTIMESTAMPS_ID:
                return buildSimpleSelection(uri, match);

                
                
                
            // The filter is on places._id, not on a list-place id. A place that belongs to two
            // lists therefore returns two rows, one per list.
            case PLACEANNOTATIONS_ID:
                long placeAnnotationId = HubContract.PlaceAnnotations.getId(uri);
                return mapMetaColumnsMapDisplaySaves(new SelectionBuilder()
                        .table("listplaces left outer join places on listplaces.placeId = places._id left outer join lists on listplaces.listId = lists._id left outer join userplaces on places._id = userplaces._id")
                        .where("places._id=?", String.valueOf(placeAnnotationId)));

            // Unfiltered annotation view: every list-place entry with the mapped meta columns.
            case PLACEANNOTATIONS:
                return mapMetaColumnsMapDisplaySaves(new SelectionBuilder()
                        .table("listplaces left outer join places on listplaces.placeId = places._id left outer join lists on listplaces.listId = lists._id left outer join userplaces on places._id = userplaces._id"));

                
            // Root and any unmatched URI cannot be queried and end here.
            default: throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Maps the place annotation meta columns onto their clauses and returns the same
     * {@link com.elbedor.android.lib.db.util.SelectionBuilder}.
     */
    private SelectionBuilder mapMetaColumnsMapDisplaySaves(SelectionBuilder builder) {
        // Maps each annotation meta column name to the clause HubContract.PlaceAnnotations
        // supplies, so a projection can ask for these names. The same builder is returned, so the
        // call chains inside the switch above.
        return builder
               .map("placeannotations_name_localized", HubContract.PlaceAnnotations.getLocalizedNameClause())
               .map("placeannotations_primary_online_category", HubContract.PlaceAnnotations.getPrimaryOnlineCategoryClause())
               .map("placeannotations_createDate", HubContract.PlaceAnnotations.getCreateDateClause())
               .map("placeannotations_modifyDate", HubContract.PlaceAnnotations.getModifyDateClause());
    }

    /**
     * Maps the two primary-category meta column names to the clauses
     * HubContract.PrimaryCategoryIds supplies; only used for the list primary-category
     * sub-resource.
     */
    private SelectionBuilder mapMetaColumnsPrimaryCategoryIds(SelectionBuilder builder) {
        return builder
               .map("primarycategoryids_primary_online_category", HubContract.PrimaryCategoryIds.getPrimaryOnlineCategoryClause())
               .map("primarycategoryids_fallback_offline_category", HubContract.PrimaryCategoryIds.getFallbackOfflineCategoryClause());
    }
}
