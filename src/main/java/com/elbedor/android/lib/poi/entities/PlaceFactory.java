/*
 * Turns database rows, parcels, offline and online search-index records and hub responses into
 * Place objects, choosing the concrete subclass from the place type. Non-private places go into
 * one shared LRU cache keyed by unique id, so lookups from any source return and refresh the same
 * instance instead of building a copy. The synchronous query helpers check that cache, or the
 * persistable cache keyed by local id, before asking the content provider. registerObserver evicts
 * entries when user place data changes. The async loaders run on a bounded worker pool, fall back
 * through local, offline, online and hub sources, and report to a listener from onPostExecute on
 * the main thread.
 */
package com.elbedor.android.lib.poi.entities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.LongSparseArray;
import android.util.LruCache;
import android.util.Pair;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.concurrency.NamedThreadFactory;
import com.elbedor.android.lib.common.search.OnlineAlgoliaManager;
import com.elbedor.android.lib.common.search.online.OnlineAlgoliaGetObjectFuture;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.hub.requests.PoiRequestByHubId;
import com.elbedor.android.lib.hub.requests.PoiRequestByUniqueId;
import com.elbedor.android.lib.poi.entities.offlinealgolia.OfflinePlaceHelper;
import com.elbedor.android.lib.poi.entities.offlinealgolia.PlaceIndexable;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Also serves as the Parcelable.Creator for Place, so unparcelled places go through the same
 * unique-id cache as places built from any other source.
 */
public class PlaceFactory implements Parcelable.Creator<Place>{

    /**
     * loadByUniqueIdAsync calls exactly one of these on the main thread. loadByLocalIdAsync only
     * ever calls placeLoaded, and passes null when no row matches.
     */
    public interface PlaceLoadedListener {
        void placeLoaded(Place ret);
        void placeLoadFailed(ExecutionException e);
    }

    /**
     * loadByUniqueIdAsync calls this on the worker thread, after a place is found and before the
     * main-thread listener is told, so work done here does not block the UI.
     */
    public interface PersistPlaceListener {
        void persistPlace(Place ret, ContentResolver cr);
    }

    private static final int UNIQUE_ID_CACHE_SIZE = 1000;
    /**
     * Callers receive the cached instance itself, so everyone who looked up the same unique id
     * holds the same object, and loadFrom calls on it reach all of them.
     */
    private static final LruCache<Long, Place> uniqueIdCache = new LruCache<>(UNIQUE_ID_CACHE_SIZE);
    /**
     * Five fixed workers with room for 1000 queued tasks. When the queue is full, CallerRunsPolicy
     * makes the submitting thread run the task itself rather than rejecting it.
     */
    private static Executor LOAD_PLACE_EXECUTOR = new ThreadPoolExecutor(
            5, 5, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1000), new NamedThreadFactory("place-worker-%1$d"), new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Watches the user places URI and its descendants. After any change, every user place is
     * re-read and its entries are dropped from both the unique-id cache and the persistable
     * local-id cache, so the next lookup rebuilds it from the database.
     */
    public static void registerObserver(Context context){
        final ContentResolver cr = context.getContentResolver();
        context.getContentResolver().registerContentObserver(HubContract.UserPlaces.getContentUri(), true, new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // onChange arrives on the main looper, so the full user-place query is handed to a
                // background pool.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        Collection<UserPlace> userPlaces = UserPlace.query(cr, null, null, null);
                        for (UserPlace userPlace: userPlaces) {
                            Long uniqueId = userPlace.getUniqueId();
                            if (uniqueId != null) {
                                PlaceFactory.evictUniqueId(uniqueId);
                            }
                            Long placeId = userPlace.getId();
                            if (placeId != null) {
                                PersistablePlace.evictFromCache(HubContract.Places.getContentUri(), placeId);
                            }
                        }
                    }
                });
            }
        });
    }

    static Place evictUniqueId(long uniqueId) {
        return uniqueIdCache.remove(uniqueId);
    }

    static void evictAll(){
        uniqueIdCache.evictAll();
    }

    /**
     * Example: fractionToFree 0.25 trims to (int)(1000 * 0.75) = 750 entries, removing the least
     * recently used first. A value of 1.0 trims to 0.
     */
    public static void freeCacheMemory(float fractionToFree){
        uniqueIdCache.trimToSize((int) (UNIQUE_ID_CACHE_SIZE * (1f - fractionToFree)));
    }

    /**
     * Column 4 of the user-places projection holds the type ordinal. An unknown ordinal, or a type
     * missing from the switch, yields null. If a place with the same unique id is already cached,
     * that instance is refreshed from the row and returned instead of the new object. Private
     * places are never added, but an already cached one is still refreshed.
     */
    private static Place createFromCursor(Cursor cur){
        Place.Type t = Place.Type.fromOrdinal(cur.getInt(4));
        Place ret = null;
        if(t != null) {
            switch (t) {
                case PUBLIC:
                case ADDON:
                case USERPUBLIC:
                    ret = new PublicPersistablePlace(cur);
                    break;
                case PRIVATE:
                case PRIVATERATING:
                    ret = new PrivatePersistablePlace(cur);
                    break;
                case ADDR:
                    ret = new AddressPlace(cur);
                    break;

            }
        }

        if(ret != null) {
            Long uniqueId = ret.getUniqueId();
            if(uniqueId != null){
                Place cachedPlace = uniqueIdCache.get(uniqueId);
                if (cachedPlace != null) {
                    cachedPlace.loadFrom(cur, true);
                    ret = cachedPlace;
                } else if(!ret.isPrivate()){
                    uniqueIdCache.put(uniqueId, ret);
                }
            }
        }

        return ret;
    }

    /**
     * Runs against the user-places join, so each row carries both place and user-place columns in
     * the shared projection that createFromCursor reads by index.
     */
    public static Collection<Place> query(ContentResolver cr, String selection, String selectionArgs[], String sortOrder){
        return readCursor(cr.query(HubContract.Places.buildUserPlacesUri(), HubContract.Places.ProjectionWithUserPlaces.projection, selection, selectionArgs, sortOrder));
    }

    /**
     * Builds one Place per row and closes the cursor in finally, even if building a place throws.
     * A null or empty cursor gives an empty list, and rows whose type cannot be mapped are left
     * out.
     */
    private static Collection<Place> readCursor(Cursor cur){
        try {
            Collection<Place> ret = new ArrayList<>();
            if (cur != null) {
                if (cur.moveToFirst()) {
                    while (!cur.isAfterLast()) {
                        Place t = createFromCursor(cur);
                        if (t != null) {
                            Long uniqueId = t.getUniqueId();
                            if (uniqueId != null) {
                                Place cachedPlace = uniqueIdCache.get(uniqueId);
                                if (cachedPlace != null) {
                                    cachedPlace.loadFrom(cur, true);
                                    t = cachedPlace;
                                } else if (!t.isPrivate()){
                                    uniqueIdCache.put(uniqueId, t);
                                }
                            }
                            ret.add(t);
                        }
                        cur.moveToNext();
                    }
                }
            }
            return ret;
        } finally {
            if(cur != null)
                cur.close();
        }
    }

    /**
     * Selects places modified after their last sync, of type PRIVATE or ADDR, that have no private
     * author or belong to authorId.
     */
    public static Collection<Place> queryPrivatePinsForUpsync(ContentResolver cr, long authorId){
        return query(cr, "places.syncDate<places.modifyDate and (places.privateAuthorId is null or places.privateAuthorId=?) and (places.type=? or places.type=?)",
                new String[]{String.valueOf(authorId), String.valueOf(Place.Type.PRIVATE.getType()), String.valueOf(Place.Type.ADDR.getType())}, null);
    }

    /**
     * A cache hit returns without touching the database. Otherwise it returns the first matching
     * row, or null.
     */
    public static Place queryByUniqueId(ContentResolver cr, long uniqueId){
        Place ret = uniqueIdCache.get(uniqueId);
        if(ret != null)
            return ret;

        Collection<Place> retCol = query(cr, "places.uniqueId=?", new String[]{Long.toString(uniqueId)}, null);
        if(!retCol.isEmpty())
            ret = retCol.iterator().next();

        return ret;
    }

    /**
     * Cached ids are served from memory, and the rest are fetched with one IN query over the
     * comma-joined ids. The result lists cache hits first and database rows after, not in input
     * order. Ids that match nothing are simply absent.
     */
    public static Collection<Place> queryByUniqueIds(ContentResolver cr, Collection<Long> uniqueIds){
        Collection<Place> ret = new ArrayList<>(uniqueIds.size());
        List<Long> notCachedPlaceList = new ArrayList<>(uniqueIds.size());

        for(Long uniqueId: uniqueIds){
            Place cachedPlace = uniqueIdCache.get(uniqueId);
            if(cachedPlace != null){
                ret.add(cachedPlace);
            } else {
                notCachedPlaceList.add(uniqueId);
            }
        }

        ret.addAll(query(cr, "places.uniqueId IN (" + StringHelper.implode(notCachedPlaceList, ",") + ")", null, null));

        return ret;
    }
    /**
     * Checks the persistable cache keyed by the places content URI and the local id, then queries
     * the user-places URI built for that single id. Returns null when no row exists.
     */
    public static Place queryByLocalId(ContentResolver cr, long locaId){
        Place ret = (Place) Persistable.getFromCache(HubContract.Places.getContentUri(), locaId);
        if(ret != null)
            return ret;

        Collection<Place> retCol = readCursor(cr.query(HubContract.Places.buildUserPlacesUri(locaId), HubContract.Places.ProjectionWithUserPlaces.projection, null, null, null));


        if(!retCol.isEmpty())
            ret = retCol.iterator().next();

        return ret;

    }

    /**
     * Same split between cache and database as queryByUniqueIds, but keyed by local _id through
     * the persistable cache.
     */
    public static Collection<Place> queryByLocalIds(ContentResolver cr, Collection<Long> localIds){
        Collection<Place> ret = new ArrayList<>(localIds.size());
        List<Long> notCachedPlaceList = new ArrayList<>(localIds.size());

        for(Long localId: localIds){
            Place cachedPlace = (Place) Persistable.getFromCache(HubContract.Places.getContentUri(), localId);
            if(cachedPlace != null){
                ret.add(cachedPlace);
            } else {
                notCachedPlaceList.add(localId);
            }
        }

        ret.addAll(query(cr, "places._id IN (" + StringHelper.implode(notCachedPlaceList, ",") + ")", null, null));

        return ret;
    }

    /**
     * Always reads the database, because nothing is cached by hub id. Returns the first matching
     * row, or null.
     */
    public static Place queryByHubId(ContentResolver cr, long hubId){
        Collection<Place> retCol = query(cr, "places.hubId=?", new String[]{Long.toString(hubId)}, null);
        if(!retCol.isEmpty())
            return retCol.iterator().next();
        return null;
    }

    /**
     * Fills the two caller-supplied maps from one query on places. Each non-empty id set becomes
     * an IN clause over its comma-joined ids, and the two clauses are joined with OR. When neither
     * set has ids, no selection is passed at all.
     */
    public static void queryLocalIdsByUniqueIdOrHubId(ContentResolver cr, Collection<Long> uniqueIds, Collection<Long> hubIds,
                                                      LongSparseArray<Long> uniqueId2localId, LongSparseArray<Long> hubId2localId){
        StringBuilder sb = new StringBuilder();
        if(uniqueIds != null && !uniqueIds.isEmpty()) {
            sb.append("places.uniqueId");
            sb.append(" in (");
            sb.append(StringHelper.implode(uniqueIds, ","));
            sb.append(")");
        }
        if(hubIds != null && !hubIds.isEmpty()) {
            if(sb.length() > 0){
                sb.append(" OR ");
            }
            sb.append("places.hubId");
            sb.append(" in (");
            sb.append(StringHelper.implode(hubIds, ","));
            sb.append(")");
        }

        Cursor cur = cr.query(HubContract.Places.getContentUri(), new String[]{"places._id", "places.uniqueId", "places.hubId"}, sb.length() > 0 ? sb.toString() : null, null, null);
        try {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    while (!cur.isAfterLast()) {
                        long localId = cur.getLong(0);

                        // One row can match by either id and still carry both columns, so a single
                        // row may add entries to both maps. Null columns are skipped, and a later
                        // row with the same id overwrites the earlier mapping.
                        if(!cur.isNull(1))
                            uniqueId2localId.put(cur.getLong(1), localId);

                        if(!cur.isNull(2))
                            hubId2localId.put(cur.getLong(2), localId);

                        cur.moveToNext();
                    }
                }
            }
        } finally {
            if (cur != null)
                cur.close();
        }
    }

    /**
     * Gathers the distinct place ids of non-deleted entries in non-deleted lists, using a HashSet
     * so a place saved in several lists is loaded once, then loads them through queryByLocalIds.
     */
    @Deprecated
    public static Collection<Place> querySaved(ContentResolver cr){
        Collection<Place> ret = new ArrayList<>();

        Cursor cur = cr.query(HubContract.ListPlaces.getContentUri(),
                new String[]{"listplaces.placeId"},
                "listplaces.deleted=0 and lists.deleted=0", null, null);
        try {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    Set<Long> placeIds = new HashSet<>();
                    while (!cur.isAfterLast()) {
                        placeIds.add(cur.getLong(0));
                        cur.moveToNext();
                    }
                    ret.addAll(queryByLocalIds(cr, placeIds));
                }
            }
        } finally {
            if (cur != null)
                cur.close();
        }

        return ret;
    }

    /**
     * Counts entry rows, not distinct places, so a place saved in two lists counts twice. A null
     * cursor gives 0.
     */
    public static int queryGlobalSaveCount(ContentResolver cr){
        int retVal = 0;
        Cursor cur = cr.query(HubContract.ListPlaces.getContentUri(),
                new String[]{"listplaces.placeId"},
                "listplaces.deleted=0 and lists.deleted=0", null, null);
        try {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    retVal = cur.getCount();
                }
            }
        } finally {
            if (cur != null)
                cur.close();
        }

        return retVal;
    }

    /**
     * Counts user-place rows whose note is not null.
     */
    public static int queryGlobalNoteCount(ContentResolver cr){
        int retVal = 0;

        Cursor cur = cr.query(HubContract.Places.buildUserPlacesUri(), new String[]{"places._id"},
                "userplaces.note is not null", null, null);

        try {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    retVal = cur.getCount();
                }
            }
        } finally {
            if (cur != null)
                cur.close();
        }

        return retVal;
    }

    /**
     * A null record returns null. A cached place is refreshed from the index record; otherwise a
     * new public place is built and cached when it has a unique id.
     */
    public static Place createFromAlgolia(PlaceIndexable p, ContentResolver cr) {
        if(p == null)
            return null;

        Place ret;

        ret = uniqueIdCache.get(p.getUniqueId());
        if(ret != null){
            ret.loadFrom(p, true);

        } else {

            ret = new PublicPersistablePlace(p, cr);
            Long uniqueId = ret.getUniqueId();
            if (uniqueId != null)
                uniqueIdCache.put(uniqueId, ret);
        }

        return ret;
    }

    /**
     * Works like createFromAlgolia, with two differences: a JSONException while building is
     * printed and null is returned, and a new place is cached only when it is not private.
     */
    public static Place createFromOnlineAlgolia(OnlineAlgoliaPlace p, ContentResolver cr) {
        if(p == null)
            return null;

        Place ret;

        ret = uniqueIdCache.get(p.getUniqueId());
        if(ret != null){
            ret.loadFrom(p, true);
        } else {
            try {
                ret = new PublicPersistablePlace(p, cr);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(ret != null && !ret.isPrivate()){
                Long uniqueId = ret.getUniqueId();
                if (uniqueId != null)
                    uniqueIdCache.put(uniqueId, ret);
            }
        }

        return ret;
    }

    /**
     * Built directly, with no cache lookup or insertion.
     */
    public static Place createUserPin(String name, double lat, double lng, ContentResolver cr) {
        return new PrivatePersistablePlace(name, lat, lng, cr);
    }

    public static Place createAddressPlace(String name, double lat, double lng, String address, ContentResolver cr) {
        return new AddressPlace(name, lat, lng, address, cr);
    }

    public static Place createFromHubPlace(HubPlace hubPlace, ContentResolver cr) {
        return createFromHubPlace(hubPlace, cr, false);
    }

    // a detached place is built without a resolver and is not put into the cache
    public static Place createFromHubPlace(HubPlace hubPlace, ContentResolver cr, boolean detached) {
        // A cached instance is refreshed and returned even when detached is true. Only newly built
        // places honour the detached flag.
        if(hubPlace == null || !hubPlace.isValid())
            return null;

        Place ret = null;
        if(hubPlace.getUniqueId() != null)
            ret = uniqueIdCache.get(hubPlace.getUniqueId());

        if(ret != null){
            ret.loadFrom(hubPlace, true);
        } else {
            Place.Type t = hubPlace.getType();
            switch (t) {
                case PUBLIC:
                case ADDON:
                case USERPUBLIC:
                    ret = new PublicPersistablePlace(hubPlace, detached ? null : cr);
                    break;
                case PRIVATE:
                case PRIVATERATING:
                    ret = new PrivatePersistablePlace(hubPlace, detached ? null : cr);
                    break;
                case ADDR:
                    ret = new AddressPlace(hubPlace, detached ? null : cr);
                    break;

            }

            // Detached and private places stay out of the cache, so later lookups by unique id
            // will not return them.
            if(ret != null && !ret.isPrivate() && !detached){
                Long uniqueId = ret.getUniqueId();
                if (uniqueId != null)
                    uniqueIdCache.put(uniqueId, ret);
            }
        }

        return ret;
    }

    @Override
    public Place createFromParcel(Parcel parcel) {
        Place ret = null;
        Place.Type t = Place.Type.fromOrdinal(parcel.readInt());
        if(t != null) {
            switch (t) {
                case PUBLIC:
                case ADDON:
                case USERPUBLIC:
                    ret = new PublicPersistablePlace(parcel, t);
                    break;
                case PRIVATE:
                case PRIVATERATING:
                    ret = new PrivatePersistablePlace(parcel, t);
                    break;
                case ADDR:
                    ret = new AddressPlace(parcel, t);
                    break;

            }
        }

        if(ret != null) {
            Long uniqueId = ret.getUniqueId();
            if(uniqueId != null){
                Place between = uniqueIdCache.get(uniqueId);
                if (between != null) {
                    ret = between;
                } else if(!ret.isPrivate()){
                    uniqueIdCache.put(uniqueId, ret);
                }
            }
        }

        return ret;
    }

    @Override
    public Place[] newArray(int i) {
        // A negative size gives an empty array rather than a NegativeArraySizeException.
        return new Place[Math.max(i, 0)];
    }

    /**
     * Runs queryByLocalId on the place worker pool and passes the result, possibly null, to
     * placeLoaded on the main thread.
     */
    public static void loadByLocalIdAsync(final long localId, final ContentResolver cr, final PlaceLoadedListener listener){
        new AsyncTask<Void, Void, Place>(){
            @Override
            protected Place doInBackground(Void... params) {
                return PlaceFactory.queryByLocalId(cr, localId);
            }

            @Override
            protected void onPostExecute(Place place) {
                listener.placeLoaded(place);
            }
        }.executeOnExecutor(LOAD_PLACE_EXECUTOR, (Void)null);
    }

    public static void loadByUniqueIdAsync(Long uniqueId, Long hubId, Integer mapId,
                                           ContentResolver contentResolver, PlaceLoadedListener listener){
        loadByUniqueIdAsync(uniqueId, hubId, mapId, contentResolver, listener, null, LOAD_PLACE_EXECUTOR);
    }

    /**
     * Fails fast when both ids are null. With uniqueId set, hubId is ignored. Lookup order is:
     * cache or database, then the offline index for a positive mapId, then the online index, then
     * a hub request by unique id. With only hubId, it tries the database and then a hub request by
     * hub id.
     */
    public static void loadByUniqueIdAsync(final Long uniqueId, final Long hubId, final Integer mapId,
                                           final ContentResolver cr, final PlaceLoadedListener listener, final PersistPlaceListener persistPlaceListener,
                                           final Executor executor){

        // Checked on the calling thread, so the exception reaches the caller instead of being lost
        // inside the task.
        if(uniqueId == null && hubId == null){
            throw new IllegalArgumentException("uniqueId and hubId cannot be null at the same time!");
        }

        new AsyncTask<Void, Void, Pair<Place, ExecutionException>>(){
            @Override
            protected Pair<Place, ExecutionException> doInBackground(Void... params) {
                ExecutionException executionException = null;
                Throwable tr = null;
                Place place = null;
                if(uniqueId != null) {
                    place = PlaceFactory.queryByUniqueId(cr, uniqueId);
                    if (place == null) {

                        if(mapId != null && mapId > 0){
                            PlaceIndexable offlinePlace = OfflinePlaceHelper.getPlaceIndexable(mapId, uniqueId);
                            if(offlinePlace != null){
                                place = PlaceFactory.createFromAlgolia(offlinePlace, cr);
                            }
                        }

                        if(place == null) {
                            OnlineAlgoliaGetObjectFuture future = new OnlineAlgoliaGetObjectFuture();
                            OnlineAlgoliaManager.getInstance().getOnlineAlgoliaObject(uniqueId, future);
                            try {
                                // keep waiting for the result when interrupted
                                while (true) {
                                    try {
                                        place = PlaceFactory.createFromOnlineAlgolia(future.get(), cr);
                                        break;
                                    } catch (InterruptedException ignored) {
                                    }
                                }
                            } catch (Throwable t) {
                                tr = t;
                                Logger.e("PlaceFactory.loadByUniqueIdAsync", tr);
                            }
                        }

                        if(place == null) {
                            RequestFuture<HubPlace> future = RequestFuture.newFuture();
                            ElbedorHub elbedorHub = ElbedorHub.getInstance();
                            // With no hub instance this step is skipped and no error is recorded,
                            // so tr keeps whatever an earlier step left.
                            if (elbedorHub != null) {
                                elbedorHub.query(new PoiRequestByUniqueId(uniqueId, false, future, future));
                                try {
                                    while (true) {
                                        try {
                                            place = PlaceFactory.createFromHubPlace(future.get(), cr);
                                            break;
                                        } catch (InterruptedException ignored) {
                                        }
                                    }
                                } catch (Throwable t) {
                                    tr = t;
                                    Logger.e("PlaceFactory.loadByUniqueIdAsync", tr);
                                }
                            }
                        }
                    } else {
                        // Places found locally are passed through loadFromAlgolia before being
                        // returned. Places built from the offline or online index are not.
                        place.loadFromAlgolia();
                    }
                } else if(hubId != null) {
                    place = PlaceFactory.queryByHubId(cr, hubId);
                    if (place != null){
                        place.loadFromAlgolia();
                    } else {
                        ElbedorHub elbedorHub = ElbedorHub.getInstance();
                        if(elbedorHub != null){
                            RequestFuture<HubPlace> future = RequestFuture.newFuture();
                            elbedorHub.query(new PoiRequestByHubId(hubId, future, future));
                            try {
                                while (true) {
                                    try {
                                        place = PlaceFactory.createFromHubPlace(future.get(), cr);
                                        break;
                                    } catch (InterruptedException ignored) {
                                    }
                                }
                            } catch (Throwable t) {
                                tr = t;
                                Logger.e("PlaceFactory.loadByUniqueIdAsync", tr);
                            }
                        }
                    }
                }

                // Runs on the worker thread, and only for a found place.
                if(place != null && persistPlaceListener != null)
                    persistPlaceListener.persistPlace(place, cr);

                // tr holds the last failure seen, or null when every source just returned nothing,
                // so the ExecutionException can have no cause.
                if(place == null)
                    executionException = new ExecutionException(tr);

                return new Pair<>(place, executionException);
            }

            @Override
            protected void onPostExecute(Pair<Place, ExecutionException> place) {
                // onPostExecute runs on the main thread, and exactly one listener method is
                // called.
                if(place.first != null)
                    listener.placeLoaded(place.first);
                else
                    listener.placeLoadFailed(place.second);
            }
        }.executeOnExecutor(executor, (Void)null);
    }

}
