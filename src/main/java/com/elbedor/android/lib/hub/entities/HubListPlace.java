/*
 * Models one place's membership in one list, held under local row ids (listId, placeId) alongside
 * the hub-side ids (hubListId, hubPlaceId, uniqueId) that Gson exposes for sync. Instances come
 * from a list and a persisted place, or from cursor rows read by fixed column positions in one of
 * two projections. translateListId and translatePlaceId turn hub ids into local ids, either
 * through caller-supplied maps or through database lookups. persist merges with an existing row
 * after a constraint clash and retries. Outside batch mode it then persists the owning list as
 * well.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.LongSparseArray;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class HubListPlace extends Persistable
{

    /**
     * Local row id. It is set from an item uri by setItemContentUri, or taken from a matching
     * stored row during a merge.
     */
    private Long id;

    /**
     * Local id of the owning list. It must be non-null before toContentValues can run.
     */
    private Long listId;

    /**
     * The list's id on the hub, serialized as "listId". translateListId resolves it to a local
     * listId.
     */
    @Expose
    @SerializedName("listId")
    private Long hubListId;

    private Long placeId;

    /**
     * The place's id on the hub, serialized as "mapobjId". translatePlaceId uses it when uniqueId
     * is missing or cannot be resolved.
     */
    @Expose
    @SerializedName("mapobjId")
    private Long hubPlaceId;

    @Expose
    private Long uniqueId;

    @Expose
    private Long userId;

    /**
     * Copied from the place or read from the cursor, but not among the values toContentValues
     * writes.
     */
    private GeoPoint location;

    private Date visitDate;

    private HubListPlace()
    {
        super(null);
    }

    /**
     * A null list leaves listId and hubListId null, so setListId or translateListId must fill
     * listId before persisting. The place must already have a local id, and a null place throws
     * NullPointerException on its first use.
     */
    HubListPlace(HubList list, Place place)
    {
        super(null);
        if (list != null)
        {
            listId = list.getId();
            hubListId = list.getHubId();
        }
        placeId = place.getId();
        if (placeId == null)
        {
            throw new IllegalArgumentException("cannot construct a HubListPlace from a non-persisted place!");
        }
        hubPlaceId = place.getHubId();
        uniqueId = place.getUniqueId();
        location = place.getLocation();
        visitDate = place.getVisitDate();
    }

    private HubListPlace(Cursor c)
    {
        // Column count must equal the list-places projection length exactly, because every field
        // below is read by fixed position.
        super(c, 0, 11, 12, 10);

        if (c.getColumnCount() != HubContract.ListPlaces.Projection.projection.length)
        {
            throw new RuntimeException("Unexpected column count: " + c.getColumnCount() + ", expected " + HubContract.ListPlaces.Projection.projection.length);
        }

        listId = getLong(c, 1);
        hubListId = getLong(c, 2);
        placeId = getLong(c, 3);
        hubPlaceId = getLong(c, 4);
        uniqueId = getLong(c, 5);
        userId = getLong(c, 8);
        location = new GeoPoint(c.getDouble(6), c.getDouble(7));
        // A null visit column leaves visitDate null, which makes isVisited return false.
        if (!c.isNull(9))
        {
            visitDate = new Date(c.getLong(9));
        }
    }

    /**
     * Reads the list-place half of a joined lists row, whose list-place columns begin at index 17.
     * The row's listId must equal the list id passed in, otherwise the constructor throws.
     */
    HubListPlace(Cursor c, long listId)
    {
        super(c, 17, 28, 29, 27);

        if (c.getColumnCount() != HubContract.Lists.ProjectionWithListPlaces.projection.length)
        {
            throw new RuntimeException("Unexpected column count: " + c.getColumnCount() + ", expected " + HubContract.Lists.ProjectionWithListPlaces.projection.length);
        }

        this.listId = getLong(c, 18);
        if (this.listId != listId)
        {
            throw new IllegalArgumentException("Cannot load a HubListPlace with a listId different from the Lists id");
        }
        hubListId = getLong(c, 19);
        placeId = getLong(c, 20);
        hubPlaceId = getLong(c, 21);
        uniqueId = getLong(c, 22);
        userId = getLong(c, 26);
        location = new GeoPoint(c.getDouble(23), c.getDouble(24));
        if (!c.isNull(25))
        {
            visitDate = new Date(c.getLong(25));
        }
    }

    /**
     * Builds one instance per row, walking from the first row until past the last. A null or empty
     * cursor yields an empty collection, and the cursor is closed in every case.
     */
    public static Collection<HubListPlace> query(ContentResolver contentResolver, String selection, String[] selectionArgs, String sortOrder)
    {
        Collection<HubListPlace> out = new ArrayList<>();
        Cursor c = contentResolver.query(HubContract.ListPlaces.getContentUri(), HubContract.ListPlaces.Projection.projection, selection, selectionArgs, sortOrder);
        try
        {
            if (c != null && c.moveToFirst())
            {
                while (!c.isAfterLast())
                {
                    out.add(new HubListPlace(c));
                    c.moveToNext();
                }
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return out;
    }

    /**
     * Joins the two id sets into an OR of two IN clauses, e.g. uniqueIds {3,5} and hubPlaceIds {9}
     * give "places.uniqueId in (3,5) OR places.hubId in (9)" when implode separates with commas.
     * When both sets are null or empty the selection is null, so every list place is returned.
     */
    public static Collection<HubListPlace> queryByUniqueIdsOrHubPlaceIds(ContentResolver contentResolver, Collection<Long> uniqueIds, Collection<Long> hubPlaceIds)
    {
        StringBuilder selection = new StringBuilder();
        if (uniqueIds != null && !uniqueIds.isEmpty())
        {
            selection.append("places.uniqueId");
            selection.append(" in (");
            selection.append(StringHelper.implode(uniqueIds, ","));
            selection.append(")");
        }
        if (hubPlaceIds != null && !hubPlaceIds.isEmpty())
        {
            if (selection.length() > 0)
            {
                selection.append(" OR ");
            }
            selection.append("places.hubId");
            selection.append(" in (");
            selection.append(StringHelper.implode(hubPlaceIds, ","));
            selection.append(")");
        }

        return query(contentResolver, selection.length() > 0 ? selection.toString() : null, null, null);
    }

    /**
     * helper method to query if a place is already saved by the user
     *
     * @param contentResolver the contentResolver
     * @param place           the place to query
     * @return true if a list place for this place is found where neither the list place nor its list is deleted
     */
    public static boolean queryIsPlaceSaved(ContentResolver contentResolver, Place place)
    {
        boolean out = false;
        Long placeId = place.getId();
        // A place without a local id cannot be in any list, so it counts as unsaved and no query
        // is run.
        if (placeId != null)
        {
            Cursor c = contentResolver.query(HubContract.ListPlaces.getContentUri(),
                    new String[]{ "listplaces._id" },
                    "listplaces.placeId=? and listplaces.deleted=0 and lists.deleted=0",
                    new String[]{ Long.toString(placeId) },
                    null
            );
            try
            {
                // Any single row is enough to prove the place is saved.
                if (c != null && c.moveToFirst())
                {
                    out = true;
                }
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }
        return out;
    }

    /**
     * Selects rows changed since their last sync that can be addressed on the hub: the list has a
     * hub id, and the place has a uniqueId or a hub id.
     */
    public static Collection<HubListPlace> queryForUpsync(ContentResolver contentResolver)
    {
        String selection = "listplaces.syncDate<listplaces.modifyDate" +
                " AND lists.hubId IS NOT NULL" +
                " AND (places.uniqueId IS NOT NULL OR places.hubId IS NOT NULL)";
        return query(contentResolver, selection, null, null);
    }

    /**
     * Finds the stored row with the same listId and placeId and merges in both directions. The
     * stored copy first takes this object's values, then this object takes the stored id and
     * userId. The result reports whether the stored copy changed, and persist retries only when it
     * is true.
     */
    private boolean loadFromDb(ContentResolver contentResolver)
    {
        Collection<HubListPlace> listPlaces = HubListPlace.query(contentResolver,
                "listplaces.listId=? AND listplaces.placeId=?",
                new String[]{ String.valueOf(getListId()), String.valueOf(getPlaceId()) }, null);
        if (!listPlaces.isEmpty())
        {
            HubListPlace old = listPlaces.iterator().next();
            if (old != null)
            {
                boolean fromListPlace = old.updateFrom(this);
                this.updateFrom(old);
                return fromListPlace;
            }
        }
        return false;
    }

    /**
     * Merges another instance's values into this one after checking that both refer to the same
     * row, throwing RuntimeException on a conflict. id and hubPlaceId conflict only when both
     * sides are non-null and differ. listId, placeId, hubListId and uniqueId conflict whenever the
     * other's value is non-null and differs from this one's, including when this one's is null.
     * The result is true if the superclass merge, an adopted id, or a changed userId altered
     * anything.
     */
    public boolean updateFrom(HubListPlace other)
    {
        boolean out = false;
        if (other.id != null && id != null && !other.id.equals(id))
        {
            throw new RuntimeException("update from a different id? not a good idea at all!");
        }
        if (other.listId != null && !other.listId.equals(listId))
        {
            throw new RuntimeException("update from a different list id? not a good idea at all!");
        }
        if (other.placeId != null && !other.placeId.equals(placeId))
        {
            throw new RuntimeException("update from a different place id? not a good idea at all!");
        }
        if (other.hubListId != null && !other.hubListId.equals(hubListId))
        {
            throw new RuntimeException("update from a different hub list id? not a good idea at all!");
        }
        if (other.hubPlaceId != null && hubPlaceId != null && !other.hubPlaceId.equals(hubPlaceId))
        {
            throw new RuntimeException("update from a different unique id? not a good idea at all!");
        }
        // The other's hubPlaceId is copied even when it is null, and this copy is not counted in
        // the returned change flag.
        hubPlaceId = other.hubPlaceId;
        if (other.uniqueId != null && !other.uniqueId.equals(uniqueId))
        {
            throw new RuntimeException("update from a different unique id? not a good idea at all!");
        }

        out |= super.updateFrom(other);

        if (this.id == null && other.id != null)
        {
            out |= true;
            this.id = other.id;
        }
        // userId always follows the other side, including being cleared. For example,
        // this.userId=4 with other.userId=null becomes null and the method returns true.
        if ((this.userId != null && other.userId == null)
                || (other.userId != null && !other.userId.equals(userId)))
        {
            out |= true;
            this.userId = other.userId;
        }

        return out;
    }

    public boolean translateListId(ContentResolver cr)
    {
        return translateListId(cr, null);
    }

    /**
     * Returns false and leaves listId untouched when there is no hubListId or no local match. When
     * a map is given, only the map is consulted and there is no database fallback.
     */
    public boolean translateListId(ContentResolver cr, LongSparseArray<Long> oldHubIdToNewLocalIdMap)
    {
        if (hubListId == null)
        {
            return false;
        }

        Long localId = null;
        if (oldHubIdToNewLocalIdMap != null)
        {
            localId = oldHubIdToNewLocalIdMap.get(hubListId);
        }
        else
        {
            HubList list = HubList.queryByHubId(cr, hubListId);
            if (list != null)
            {
                localId = list.getId();
            }
        }
        if (localId == null)
        {
            return false;
        }
        listId = localId;
        return true;
    }

    public boolean translatePlaceId(ContentResolver cr)
    {
        return translatePlaceId(cr, null, null);
    }

    /**
     * Tries uniqueId first and falls back to hubPlaceId when uniqueId is null or unresolved. Each
     * step uses its own map when one is given, otherwise a database lookup. For example, uniqueId
     * 7 missing from the map and hubPlaceId 12 mapped to 40 set placeId to 40. If neither step
     * resolves, the method returns false and placeId stays as it was.
     */
    public boolean translatePlaceId(ContentResolver cr, LongSparseArray<Long> oldUniqueIdToNewLocalIdMap, LongSparseArray<Long> oldHubIdToNewLocalIdMap)
    {
        Long localId = null;
        if (uniqueId != null)
        {
           if (oldUniqueIdToNewLocalIdMap != null)
           {
               localId = oldUniqueIdToNewLocalIdMap.get(uniqueId);
           }
           else
           {
               Place place = PlaceFactory.queryByUniqueId(cr, uniqueId);
               if (place != null)
               {
                   localId = place.getId();
               }
           }
        }
        if (localId == null && hubPlaceId != null)
        {
            if (oldHubIdToNewLocalIdMap != null)
            {
                localId = oldHubIdToNewLocalIdMap.get(hubPlaceId);
            }
            else
            {
                Place place = PlaceFactory.queryByHubId(cr, hubPlaceId);
                if (place != null)
                {
                    localId = place.getId();
                }
            }
        }

        if (localId == null)
        {
            return false;
        }

        placeId = localId;
        return true;
    }

    @Override
    protected void setItemContentUri(Uri uri)
    {
        // A null uri leaves id unchanged.
        if (uri != null)
        {
            id = HubContract.ListPlaces.getId(uri);
        }
    }

    @Override
    public Uri getItemContentUri()
    {
        // Stays null until a local id is known.
        return id != null ? HubContract.ListPlaces.buildUri(id) : null;
    }

    @Override
    public Uri getContentUri()
    {
        return sgetContentUri();
    }

    /**
     * Static form of the collection uri, usable without an instance.
     */
    static Uri sgetContentUri()
    {
        return HubContract.ListPlaces.getContentUri();
    }

    @Override
    protected ContentValues toContentValues()
    {
        // Only listId, placeId and userId are put here. Hub ids, location and visitDate are not
        // among these values.
        ContentValues v = new ContentValues();
        if (listId == null)
        {
            throw new IllegalStateException("Cannot persist a HubListPlace without a list id");
        }
        if (placeId == null)
        {
            throw new IllegalStateException("Cannot persist a HubListPlace without a place id");
        }
        v.put("listId", listId);
        v.put("placeId", placeId);
        v.put("userId", userId);
        return v;
    }

    @Override
    protected DeletionMode getDeletionMode()
    {
        // Soft deletion fits the deleted=0 filters used in queryIsPlaceSaved.
        return DeletionMode.SOFT;
    }

    @Override
    public Long getId()
    {
        return id;
    }

    @Override
    protected void setId(long id)
    {
        this.id = id;
    }

    /**
     * persist the list place; unless batching, the owning list is persisted afterwards as well
     *
     * @param contentResolver the contentResolver
     * @return the uri returned by the underlying persist
     */
    @Override
    public synchronized Uri persist(ContentResolver contentResolver, Date earliestSyncDate, boolean useBatchOperation)
    {
        Uri out;
        try
        {
            // A SQLiteConstraintException from the first attempt triggers a merge with the stored
            // row.
            out = super.persist(contentResolver, earliestSyncDate, useBatchOperation);
        }
        catch (SQLiteConstraintException e)
        {
            // a matching row already exists; merge with it and retry
            if (loadFromDb(contentResolver))
            {
                out = super.persist(contentResolver, earliestSyncDate, useBatchOperation);
            }
            else
            {
                // When the merge changed nothing in the stored row, the original constraint
                // exception propagates.
                throw e;
            }
        }

        Logger.v("HubListPlace.persist", "persisted ListPlace " + getId());

        // Outside batch mode, the owning list is persisted in a one-operation batch right after
        // this row. Failures are only logged and tracked, so the list-place uri is still returned.
        if (!useBatchOperation)
        {
            HubList list = getList(contentResolver);
            if (list != null)
            {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                operations.add(list.getPersistOperation(earliestSyncDate, useBatchOperation));
                try
                {
                    // Index 0 holds the result of the single list operation.
                    list.processContentProviderResult(contentResolver.applyBatch(HubList.sgetContentUri().getAuthority(), operations)[0]);
                }
                catch (RemoteException | OperationApplicationException | IllegalArgumentException e)
                {
                    Logger.e("HubListPlace.persist", e);
                    TrackingManager.getInstance().logException(e);
                }
            }

        }

        return out;
    }

    void setListId(long listId)
    {
        this.listId = listId;
    }

    public Long getListId()
    {
        return listId;
    }

    public Long getHubListId()
    {
        return hubListId;
    }

    public Long getPlaceId()
    {
        return placeId;
    }

    public void setPlaceId(Long placeId)
    {
        this.placeId = placeId;
    }

    public Long getHubPlaceId()
    {
        return hubPlaceId;
    }

    public Long getUniqueId()
    {
        return uniqueId;
    }

    public Long getUserId()
    {
        return userId;
    }

    public void setUserId(Long userId)
    {
        this.userId = userId;
    }

    public GeoPoint getLocation()
    {
        return location;
    }

    public Date getVisitDate()
    {
        return visitDate;
    }

    /**
     * True exactly when a visit date is set.
     */
    public boolean isVisited()
    {
        return visitDate != null;
    }

    @Override
    public String toString()
    {
        return "HubListPlace{" +
                "id=" + id +
                ", listId=" + listId +
                ", hubListId=" + hubListId +
                ", placeId=" + placeId +
                ", hubPlaceId=" + hubPlaceId +
                ", uniqueId=" + uniqueId +
                ", userId=" + userId +
                ", location=" + location +
                ", visitDate=" + visitDate +
                "} " + super.toString();
    }

    public HubList getList(ContentResolver contentResolver)
    {
        // Runs a query on every call. A null listId is passed through unchanged.
        return HubList.queryByLocalId(contentResolver, listId);
    }

    public Place getPlace(ContentResolver contentResolver)
    {

        return PlaceFactory.queryByLocalId(contentResolver, placeId);
    }

    @Override
    protected boolean shouldCache()
    {
        return true;
    }

    /**
     * Compares all nine fields, so an unpersisted copy without an id never equals its stored row.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof HubListPlace))
        {
            return false;
        }

        HubListPlace that = (HubListPlace) o;

        if (id != null ? !id.equals(that.id) : that.id != null)
        {
            return false;
        }
        if (listId != null ? !listId.equals(that.listId) : that.listId != null)
        {
            return false;
        }
        if (hubListId != null ? !hubListId.equals(that.hubListId) : that.hubListId != null)
        {
            return false;
        }
        if (placeId != null ? !placeId.equals(that.placeId) : that.placeId != null)
        {
            return false;
        }
        if (hubPlaceId != null ? !hubPlaceId.equals(that.hubPlaceId) : that.hubPlaceId != null)
        {
            return false;
        }
        if (uniqueId != null ? !uniqueId.equals(that.uniqueId) : that.uniqueId != null)
        {
            return false;
        }
        if (userId != null ? !userId.equals(that.userId) : that.userId != null)
        {
            return false;
        }
        if (location != null ? !location.equals(that.location) : that.location != null)
        {
            return false;
        }
        return visitDate != null ? visitDate.equals(that.visitDate) : that.visitDate == null;

    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals. The hash changes once id or another field is assigned,
        // so instances should not sit in hash-based collections while being persisted or merged.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (listId != null ? listId.hashCode() : 0);
        result = 31 * result + (hubListId != null ? hubListId.hashCode() : 0);
        result = 31 * result + (placeId != null ? placeId.hashCode() : 0);
        result = 31 * result + (hubPlaceId != null ? hubPlaceId.hashCode() : 0);
        result = 31 * result + (uniqueId != null ? uniqueId.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (visitDate != null ? visitDate.hashCode() : 0);
        return result;
    }
}
