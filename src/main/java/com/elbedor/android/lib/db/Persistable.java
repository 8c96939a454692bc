/*
 * Base for entities stored through a ContentProvider. It reads the shared columns (id, creation
 * and modification date, soft-delete flag) from a Cursor and builds the insert, update or delete
 * operation for an object. It also keeps loaded or persisted objects in one LRU cache per
 * collection content URI. cache() fills these caches after a cursor load or an insert result, and
 * content observers drop entries when rows change. Every cache and observer is guarded by the lock
 * on the entityCaches map. Subclasses supply the URIs, id, column values, deletion mode and
 * whether caching applies.
 */
package com.elbedor.android.lib.db;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.LruCache;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.db.util.Lists;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class Persistable {

    /**
     * Keyed by getContentUri() (the collection URI), each cache maps row id to object; every read
     * and write synchronizes on this map, including the observers' callbacks.
     */
    private static final HashMap<Uri, PersistableLruCache> entityCaches = new HashMap<Uri, PersistableLruCache>();
    public static final int PER_ENTITY_CACHE_SIZE = 1000;

    /**
     * percent is the share to drop: 0.25 gives (1 - 0.25) * 1000 = 750 entries kept per cache.
     * trimToSize evicts least recently used entries but leaves the maximum at 1000, so caches can
     * grow back.
     */
    public static void freeCacheMemory(float percent) {
        int newMaxSize = (int)((1 - percent) * PER_ENTITY_CACHE_SIZE);
        synchronized (entityCaches) {
            for (PersistableLruCache cache : entityCaches.values()) {
                cache.trimToSize(newMaxSize);
            }
        }
    }

    /**
     * The key must be the collection URI that getContentUri() returns, since cache() stores under
     * that; returns null when no cache exists for it or the id is not cached.
     */
    public static Persistable getFromCache(Uri itemContentUri, long id) {
        Persistable persistable = null;
        synchronized (entityCaches) {
            PersistableLruCache cache = entityCaches.get(itemContentUri);
            if (cache != null) {
                persistable = cache.get(id);
            }
        }
        return persistable;
    }

    /**
     * Returns the removed object or null; removal reaches entryRemoved with evicted false, so
     * removedFromCache(false) runs on the object.
     */
    public static Persistable evictFromCache(Uri itemContentUri, long id) {
        Persistable evicted = null;
        synchronized (entityCaches) {
            PersistableLruCache cache = entityCaches.get(itemContentUri);
            if (cache != null) {
                evicted = cache.remove(id);
            }
        }
        return evicted;
    }

    private static class PersistableLruCache extends LruCache<Long, Persistable> {

        public PersistableLruCache(int maxSize) {
            super(maxSize);
        }

        /**
         * LruCache calls this for size evictions (evicted true) and for remove or replacement by
         * put (evicted false); replacing an id with the same object also lands here.
         */
        @Override protected void entryRemoved(boolean evicted, Long aLong, Persistable oldValue, Persistable persistable) {
            if (oldValue != null) {
                oldValue.removedFromCache(evicted);
            }
        }
    }

    /**
     * Hook for subclasses; the default does nothing.
     */
    protected void removedFromCache(boolean evicted) {

    }

    /**
     * Returns true only when the subclass opts in and the id is non-null; a later put for the same
     * id replaces the earlier object. The first call ever registers the reset observer. The first
     * object for a collection URI creates its cache and an observer on that URI and its
     * descendants.
     */
    protected boolean cache() {
        if (shouldCache()) {
            Long id = getId();
            if (id != null) {
                Uri itemContentUri = getContentUri();
                synchronized (entityCaches) {
                    if (dbResetContentObserver == null) {
                        // With a null Handler, onChange runs on whichever thread delivers the
                        // notification, hence the lock inside.
                        dbResetContentObserver = new ContentObserver(null) {
                            @Override public void onChange(boolean selfChange) {
                                synchronized (entityCaches) {
                                    for (PersistableLruCache cache : entityCaches.values()) {
                                        cache.evictAll();
                                    }
                                }
                            }
                        };
                        // notifyForDescendants is false, so only a notification on exactly the
                        // base URI clears every cache; changes to table URIs below it are handled
                        // by the per-cache observers.
                        CityMaps2GoApplication.get().getContentResolver().registerContentObserver(HubContract.getBaseContentUri(), false, dbResetContentObserver);
                    }
                    PersistableLruCache cache = entityCaches.get(itemContentUri);
                    if (cache == null) {
                        cache = new PersistableLruCache(PER_ENTITY_CACHE_SIZE);
                        entityCaches.put(itemContentUri, cache);
                        CacheContentObserver cacheContentObserver = new CacheContentObserver(null, cache);
                        ContentResolver contentResolver = CityMaps2GoApplication.get().getContentResolver();
                        contentResolver.registerContentObserver(itemContentUri, true, cacheContentObserver);
                    }
                    cache.put(id, this);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Passing -1 as a column index makes loadFromCursor skip that column, because every index is
     * checked with >= 0.
     */
    protected static final int NO_IDX = -1;

    /**
     * HARD turns a persisted, deleted object into a row delete, and SOFT writes the "deleted"
     * column; NOT does neither, so the deleted flag is never stored.
     */
    public enum DeletionMode
    {
        HARD,
        SOFT,
        NOT
    }

    @Expose
    private Date createdOn;
    private Date modifiedOn;
    @Expose
    private boolean deleted;

    /**
     * Any column index may be -1 (NO_IDX) to skip that column.
     */
    protected Persistable(Cursor cursor, int idIdx, int createdOnIdx, int modifiedOnIdx, int deletedIdx) {
        loadFromCursor(cursor, idIdx, createdOnIdx, modifiedOnIdx, deletedIdx);
    }

    /**
     * SQL NULL values leave the field as it was. The deleted flag is read only in SOFT mode, where
     * 1 means true and any other value false. The final cache() puts this freshly loaded object in
     * place of any cached one with the same id.
     */
    protected void loadFromCursor(Cursor cursor, int idIdx, int createdOnIdx, int modifiedOnIdx, int deletedFlagIdx) {
        if (cursor == null) {
            return;
        }
        if (idIdx >= 0) {
            if (!cursor.isNull(idIdx)) {
                setId(cursor.getLong(idIdx));
            }
        }
        if (createdOnIdx >= 0) {
            if (!cursor.isNull(createdOnIdx)) {
                createdOn = new Date(cursor.getLong(createdOnIdx));
            }
        }
        if (modifiedOnIdx >= 0) {
            if (!cursor.isNull(modifiedOnIdx)) {
                modifiedOn = new Date(cursor.getLong(modifiedOnIdx));
            }
        }
        if (getDeletionMode() == DeletionMode.SOFT) {
            if (deletedFlagIdx >= 0) {
                if (!cursor.isNull(deletedFlagIdx)) {
                    deleted = cursor.getInt(deletedFlagIdx) == 1;
                }
            }
        }
        cache();
    }

    /**
     * Updates this object's deleted flag (soft deletion only) and creation date from another object.
     *
     * @return true if any value of this object was changed
     */
    protected boolean updateFrom(Persistable other) {
        // Id and modifiedOn are not copied, and a null createdOn on other never clears ours.
        boolean changed = false;
        if (getDeletionMode() == DeletionMode.SOFT) {
            if (deleted != other.deleted) {
                deleted = other.deleted;
                changed = true;
            }
        }
        if (other.createdOn != null) {
            if (!other.createdOn.equals(createdOn)) {
                // Same effect as changed = true.
                changed |= true;
                createdOn = other.createdOn;
            }
        }
        return changed;
    }

    protected void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    /**
     * Becomes true once an item URI is set, for example by processContentProviderResult after an
     * insert.
     */
    public final boolean isPersisted() {
        return getItemContentUri() != null;
    }

    public abstract Uri getContentUri();

    public abstract Long getId();

    protected abstract void setId(long id);

    public abstract Uri getItemContentUri();

    protected abstract void setItemContentUri(Uri itemContentUri);

    protected abstract ContentValues toContentValues();

    protected abstract DeletionMode getDeletionMode();

    protected abstract boolean shouldCache();

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public Date getModifiedOn() {
        return modifiedOn;
    }

    public final Uri persist(ContentResolver resolver) {
        return persist(resolver, null, false);
    }

    /**
     * Synchronized on this object, it runs a one-operation batch. On a failure the error is logged
     * and tracked, and the URI held before the call is returned, which is null for an object never
     * inserted.
     */
    public synchronized Uri persist(ContentResolver resolver, Date modifiedOn, boolean calledFromSyncAdapter) {
        Uri resultUri = getItemContentUri();
        ContentProviderOperation operation =
                getPersistOperation(modifiedOn, calledFromSyncAdapter);
        try {
            ArrayList<ContentProviderOperation> operations = Lists.newArrayList(operation);
            // The authority of the collection URI selects the provider that runs the batch.
            ContentProviderResult[] results = resolver.applyBatch(getContentUri().getAuthority(), operations);
            // Index 0 because the batch holds exactly one operation; update and delete results
            // carry a count, not a URI, so resultUri keeps the existing item URI.
            Uri insertedUri = processContentProviderResult(results[0]);
            if (insertedUri != null) {
                resultUri = insertedUri;
            }
        } catch (RemoteException | OperationApplicationException | IllegalArgumentException e) {
            Logger.e("Persistable.persist", e);
            TrackingManager.getInstance().logException(e);
        }
        return resultUri;
    }

    /**
     * Public so that code applying getPersistOperation results in its own batch can record the
     * inserted URI. Setting the item URI also makes the object cacheable under its new id, hence
     * the cache() call.
     */
    public final Uri processContentProviderResult(ContentProviderResult contentProviderResult) {
        if (contentProviderResult.uri != null) {
            setItemContentUri(contentProviderResult.uri);
            cache();
        }
        return contentProviderResult.uri;
    }

    /**
     * Persist the sync date of this object. This depends on the object being persisted otherwise
     * the call is a no-op.
     *
     * @param resolver       a ContentResolver to do the update with
     * @param date           the sync date
     *
     * @return true if exactly one row was updated, false otherwise
     */
    public final boolean persistSyncDate(ContentResolver resolver, Date date) {
        return persistSyncDate(resolver, date, null);
    }

    /**
     * Persist the sync date of this object. This depends on the object being persisted otherwise
     * the call is a no-op.
     *
     * @param resolver       a ContentResolver to do the update with
     * @param date           the sync date
     * @param contentValues  further values to write along with the sync date, may be null
     *
     * @return true if exactly one row was updated, false otherwise
     */
    public final boolean persistSyncDate(ContentResolver resolver, Date date, ContentValues contentValues) {
        Uri itemUri = getItemContentUri();
        if (itemUri == null) {
            return false;
        } else {
            int updatedRows = 0;

            // the update is marked as coming from the sync adapter
            Uri syncDateItemUriCalledFromSyncAdapter = SyncUtilities.setUriAsCalledFromSyncAdapter(itemUri);


            // A caller's ContentValues is modified in place by adding syncDate.
            if (contentValues == null) {
                contentValues = new ContentValues();
            }

            // date must be non-null; it is stored as epoch milliseconds.
            contentValues.put("syncDate", date.getTime());

            updatedRows = resolver.update(syncDateItemUriCalledFromSyncAdapter, contentValues, null, null);

            // Zero or several updated rows both give false.
            return updatedRows == 1;
        }
    }

    /**
     * With no item URI, an insert on the collection URI is built; a persisted HARD-mode object
     * marked deleted becomes a delete; anything else becomes an update of the item URI. For
     * example, a new SOFT object with deleted set is inserted with deleted = 1. A new HARD object
     * marked deleted is still inserted.
     */
    public final ContentProviderOperation getPersistOperation(Date modifiedOn, boolean calledFromSyncAdapter) {
        ContentProviderOperation operation;
        DeletionMode deletionMode = getDeletionMode();
        Uri itemUri = getItemContentUri();
        boolean update = itemUri != null;
        if (!update) {
            itemUri = getContentUri();
        }
        if (calledFromSyncAdapter) {
            itemUri = SyncUtilities.setUriAsCalledFromSyncAdapter(itemUri);
        }
        if (update && deletionMode == DeletionMode.HARD && isDeleted()) {
            // If the delete does not affect exactly one row, applyBatch throws
            // OperationApplicationException, which persist catches and logs.
            operation = ContentProviderOperation.newDelete(itemUri)
                .withExpectedCount(1)
                .build();
        } else {
            Date createdOn = getCreatedOn();
            // The first persist stamps the current time and keeps it on the object, so later
            // updates send the same createDate.
            if (createdOn == null) {
                createdOn = new Date();
                setCreatedOn(createdOn);
            }
            ContentValues contentValues = toContentValues();
            if (deletionMode == DeletionMode.SOFT) {
                contentValues.put("deleted", isDeleted() ? 1 : 0);
            }
            // Written after toContentValues(), so it overrides any createDate a subclass put
            // there.
            contentValues.put("createDate", createdOn.getTime());
            // A null modifiedOn leaves the stored modifyDate and this field unchanged.
            if (modifiedOn != null) {
                this.modifiedOn = modifiedOn;
                contentValues.put("modifyDate", modifiedOn.getTime());
            }
            if (update) {
                operation = ContentProviderOperation.newUpdate(itemUri)
                    .withValues(contentValues)
                    .build();
            } else {
                operation = ContentProviderOperation.newInsert(itemUri)
                    .withValues(contentValues)
                    .build();

            }
        }
        return operation;
    }

    /**
     * These getters return null for SQL NULL instead of the cursor's default of zero.
     */
    protected Short getShort(Cursor cursor, int i) {
        return cursor.isNull(i) ? null : cursor.getShort(i);
    }

    protected Integer getInt(Cursor cursor, int i) {
        return cursor.isNull(i) ? null : cursor.getInt(i);
    }

    protected Long getLong(Cursor cursor, int i) {
        return cursor.isNull(i) ? null : cursor.getLong(i);
    }

    protected Float getFloat(Cursor cursor, int i) {
        return cursor.isNull(i) ? null : cursor.getFloat(i);
    }

    protected Double getDouble(Cursor cursor, int i) {
        return cursor.isNull(i) ? null : cursor.getDouble(i);
    }

    protected Boolean getBoolean(Cursor cursor, int i) {
        // Only 1 maps to true; 0, 2 or any other integer gives false.
        return cursor.isNull(i) ? null : cursor.getInt(i) == 1;
    }

    /**
     * Created lazily inside cache() under the entityCaches lock, so at most one such observer
     * exists.
     */
    private static ContentObserver dbResetContentObserver = null;

    private static class CacheContentObserver extends ContentObserver {

        private PersistableLruCache cache;

        private CacheContentObserver(Handler handler, PersistableLruCache cache) {
            super(handler);
            this.cache = cache;
        }

        /**
         * A URI with one path segment (the collection) clears the whole cache, but only when
         * marked as coming from the sync adapter. With two or more segments, the second is taken
         * as the row id, so ".../table/42" removes id 42. A non-numeric second segment is ignored.
         */
        @Override public void onChange(boolean selfChange, Uri uri) {
            synchronized (entityCaches) {
                List<String> pathSegments = uri.getPathSegments();
                if (pathSegments.size() == 1) {
                    if (SyncUtilities.isUriCalledFromSyncAdapter(uri)) {
                        cache.evictAll();
                    }
                } else if (pathSegments.size() > 1) {
                    try {
                        Long id = Long.valueOf(pathSegments.get(1));
                        cache.remove(id);
                    } catch (Throwable e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Writes the deleted byte, then createdOn through ParcelHelper; readFromParcel must read them
     * in this same order. Id and modifiedOn are not parceled.
     */
    protected void writeToParcel(Parcel dest){
        if(dest == null){
            return;
        }
        dest.writeByte((byte) (this.isDeleted() ? 1 : 0));
        Date createdOn = this.getCreatedOn();
        Long createdOnMillis = (createdOn != null ? createdOn.getTime() : null);
        ParcelHelper.writeLongToParcel( dest, createdOnMillis);
    }

    private void readFromParcel(Parcel src){
        if(src == null){
            return;
        }
        // Any byte other than 1 restores deleted as false.
        this.setDeleted(src.readByte() == 1);
        Long createdOnMillis = ParcelHelper.readLongFromParcel( src);
        // A null createdOn leaves the field null.
        if( createdOnMillis != null){
            this.setCreatedOn(new Date(createdOnMillis));
        }
    }

    protected Persistable( Parcel src){
        readFromParcel(src);
    }
}
