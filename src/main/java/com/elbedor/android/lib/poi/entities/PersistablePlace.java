/*
 * Represents a place that can be stored in the local places content provider. It holds the local
 * row id, a unique id, a hub id, category ids, a location description and a per-user record (note,
 * visit date, message id). The loadFrom overloads pull data from online search results, offline
 * index entries, database cursors and hub objects. Each one lets the superclass copy first, then
 * compares model versions: newer data replaces these fields, while same or older data only fills
 * fields that are still unset. persist writes the place through the superclass and then writes the
 * user record under the local id. Categories are resolved lazily and cached until
 * resetLazyLoadedFields clears them.
 */
package com.elbedor.android.lib.poi.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.db.OfflineCategorySingleton;
import com.elbedor.android.lib.db.OnlineCategorySingleton;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubListPlace;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.entities.offlinealgolia.PlaceIndexable;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;
import com.elbedor.android.lib.poi.offline.OfflineCategory;
import com.elbedor.android.lib.poi.online.OnlineCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

abstract class PersistablePlace extends Place {

    /**
     * Key used to match this place against database rows and search entries, and to evict it from
     * PlaceFactory when it leaves the cache.
     */
    private Long          uniqueId;

    /**
     * hub id. not to be confused with the local database id !
     */
    private Long          hubId;

    /**
     * offline category id
     */
    private int           offlineCategoryId;

    /**
     * online category ids
     */
    private List<String>  onlineCategoryIds;

    /**
     * location description all info about location except for latitude, longitude
     */
    private String        locationDescription;

    /**
     * only for internal use! note, visit status and message id
     */
    private UserPlace userPlace;

    /**
     * local database id! do not use except from within the bounds of this library !!!
     */
    private Long          id;

    /**
     * not serialized. only used for performance reason.
     */
    private List<Category> categories = null;

    /**
     * create a Place and augment it from the local db
     *
     * @param uniqueId
     * @param name
     * @param latitude
     * @param longitude
     */
    PersistablePlace(Long uniqueId, Integer modelVersion, String name, double latitude, double longitude, ContentResolver contentResolver, Type type, PlaceLoadingState loadingState) {
        // Superclass fields are set first, then uniqueId, because loadFromLocalDb queries by it.
        // At this point id and hubId are still null, so the lookup can only match on uniqueId, and
        // a null uniqueId loads nothing.
        super(type, name, latitude, longitude, modelVersion, loadingState);
        this.uniqueId = uniqueId;
        loadFromLocalDb(contentResolver);
    }

    /**
     * query the local db by local id, or else by unique id and/or hub id
     * returns null if none of them is known
     */
    Cursor queryLocalDb(ContentResolver contentResolver) {
        // Builds a selection with "?" placeholders; valueList holds the arguments in the same
        // order as the placeholders.
        StringBuilder queryBuilder = new StringBuilder("");
        ArrayList<String> valueList = new ArrayList<String>();

        // A known local id takes precedence, and unique and hub ids are then ignored.
        if (id != null) {
            queryBuilder.append("places._id=?");
            valueList.add(Long.toString(id));

        } else {
            // we need at least one value to query the local db
            if (uniqueId != null) {
                queryBuilder.append("places.uniqueId=?");
                valueList.add(Long.toString(uniqueId));
            }
            // With uniqueId 5 and hubId 9 the selection becomes "places.uniqueId=? or
            // places.hubId=?" with arguments ["5", "9"]; with only hubId 9 it is "places.hubId=?"
            // with ["9"].
            if (hubId != null) {
                if (queryBuilder.length()>0) {
                    queryBuilder.append(" or ");
                }
                queryBuilder.append("places.hubId=?");
                valueList.add(Long.toString(hubId));
            }
        }

        // When no key is known no query is issued at all, and callers must handle the null result.
        if (queryBuilder.length()>0) {
            return contentResolver.query(
                    HubContract.Places.buildUserPlacesUri(),
                    HubContract.Places.ProjectionWithUserPlaces.projection,
                    queryBuilder.toString(),
                    valueList.toArray(new String[0]),
                    null
            );
        } else {
            return null;
        }
    }

    @Override
    public boolean loadFromLocalDb(ContentResolver contentResolver) {
        Cursor cursor = null;
        boolean foundById = false;
        try {
            cursor = queryLocalDb(contentResolver);

            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is applied, with callSuper true so the superclass columns are
                // read as well.
                loadFrom(cursor, true);
                foundById = true;
                // Extra matching rows are only logged, never applied.
                if (cursor.moveToNext()) {
                    Logger.e("PersistablePlace.loadFrom", "got more than one entry for uniqueId " + uniqueId);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, including the id-mismatch exceptions thrown by
            // loadFrom. foundById is set only after loadFrom returns, so the method then returns
            // false.
            Logger.e("PersistablePlace.loadFrom failed: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return foundById;
    }

    /**
     * copy from online algolia
     */
    @Override
    void loadFrom(OnlineAlgoliaPlace onlineAlgoliaPlace, boolean callSuper) {
        // do not override manual properties
        Integer oldModelVersion = getModelVersion();

        // The old model version is read before this call, because the superclass copy may change
        // it; comparing before and after tells whether the source is newer. With callSuper false
        // the version stays the same, so the source counts as newer only when the old version was
        // null.
        if (callSuper)
            super.loadFrom(onlineAlgoliaPlace, true);

        Integer newModelVersion = getModelVersion();
        // For example, old 3 and new 4 give true, 4 and 4 give false, a null old version gives
        // true, and a null new version with old 4 gives false.
        boolean modelVersionNewer = oldModelVersion == null || (newModelVersion != null && oldModelVersion < newModelVersion);

        // only accept local update for same unique id
        if (uniqueId!=null && !uniqueId.equals(onlineAlgoliaPlace.getUniqueId())) {
            // this will not change the local state !
            throw new IllegalStateException("loadFrom a different uniqueId");
        }

        // A source that is not newer only fills the online category ids when they are still null.
        if (modelVersionNewer || onlineCategoryIds == null)
            this.onlineCategoryIds = onlineAlgoliaPlace.getCategory_ids();

        // NOTE: augment at a later point in time must be dealt with if we copy from a newer model version
    }

    /**
     * copy from offline algolia
     */
    @Override
    void loadFrom(final PlaceIndexable algoliaPlace, boolean callSuper) {

        // do not override manual properties
        Integer oldModelVersion = getModelVersion();

        // Same version logic as the online overload, applied to an offline index entry.
        if (callSuper)
            super.loadFrom(algoliaPlace, true);

        Integer newModelVersion = getModelVersion();
        boolean modelVersionNewer = oldModelVersion == null || (newModelVersion != null && oldModelVersion < newModelVersion);

        // only accept local update for same unique id
        if (uniqueId!=null && !uniqueId.equals(algoliaPlace.getUniqueId())) {
            // this will not change the local state !
            throw new IllegalStateException("loadFrom a different uniqueId");
        }

        // Offline entries also carry online category ids, and they are copied under the same
        // newer-or-unset rule.
        if (modelVersionNewer || onlineCategoryIds == null)
            this.onlineCategoryIds = algoliaPlace.getOnlineCategoryIds();

        // NOTE: augment at a later point in time must be dealt with if we copy from a newer model version
    }

    /**
     * copy values from cursor
     */
    @Override
    void loadFrom(Cursor cursor, boolean callSuper) {
        // do not override manual properties
        Integer oldModelVersion = getModelVersion();

        // The superclass reads its own columns from the same cursor before the checks below.
        if (callSuper)
            super.loadFrom(cursor, true);

        Integer newModelVersion = getModelVersion();
        boolean modelVersionNewer = oldModelVersion == null || (newModelVersion != null && oldModelVersion < newModelVersion);
        // The indices read below are fixed positions in this projection. The count check rejects a
        // cursor built with any other projection, so changing the projection requires updating
        // every index here.
        if (cursor.getColumnCount() != HubContract.Places.ProjectionWithUserPlaces.projection.length)
            throw new RuntimeException("Unexpected column count: " + cursor.getColumnCount() + ", expected "
                + HubContract.Places.ProjectionWithUserPlaces.projection.length);

        // Column 2 holds the unique id. A null value is tolerated and keeps the current one, but a
        // different non-null value throws.
        Long newUniqueId = getLong(cursor, 2);
        // only accept local update for same unique id
        if (uniqueId!=null && newUniqueId!=null && !uniqueId.equals(newUniqueId)) {
            // this will not change the local state !
            throw new RuntimeException("augmenting from db with a different uniqueId? not a good idea at all!");
        }
        if (newUniqueId != null) this.uniqueId = newUniqueId;
        // Column 1 holds the hub id, with the same null-tolerant conflict rule as the unique id.
        Long newHubId = getLong(cursor, 1);
        if (hubId != null && newHubId != null && !hubId.equals(newHubId))
            throw new RuntimeException("augmenting from db with a different hub id? not a good idea at all!");
        if (newHubId != null) this.hubId = newHubId;
        // An offlineCategoryId of 0 is treated as unset, so an older row can still fill it.
        if (modelVersionNewer || offlineCategoryId == 0) this.offlineCategoryId = cursor.getInt(9);
        // Column 42 holds the ids joined with "|", the same separator toContentValues uses when
        // writing them.
        if (modelVersionNewer || onlineCategoryIds == null) this.onlineCategoryIds = StringHelper.split(cursor.getString(42), "\\|");
        if (modelVersionNewer || locationDescription == null) this.locationDescription = cursor.getString(22);
        // A non-null column 66 means a joined user record is present. UserPlace is built with the
        // local id held at this point, which this method does not read from the cursor.
        if (!cursor.isNull(66))
            this.userPlace = new UserPlace(cursor, id);
    }

    /**
     * copy from hub
     */
    @Override
    void loadFrom(HubPlace hubPlace, boolean callSuper) {

        // do not override manual properties
        Integer oldModelVersion = getModelVersion();

        if (callSuper)
            super.loadFrom(hubPlace, true);

        Integer newModelVersion = getModelVersion();
        boolean modelVersionNewer = oldModelVersion == null || (newModelVersion != null && oldModelVersion < newModelVersion);

        // The local id is adopted only when none is known yet; a different existing id is kept
        // without error.
        Long newId = hubPlace.getId();
        if (id == null && newId != null)
            this.id = newId;
        Long newUniqueId = hubPlace.getUniqueId();
        // only accept local update for same unique id
        if (uniqueId!=null && newUniqueId!=null && !uniqueId.equals(newUniqueId)) {
            // this will not change the local state !
            throw new RuntimeException("augmenting from db with a different uniqueId? not a good idea at all!");
        }
        if (newUniqueId != null) this.uniqueId = newUniqueId;
        Long newHubId = hubPlace.getHubId();
        if (hubId != null && newHubId != null && !hubId.equals(newHubId))
            throw new RuntimeException("augmenting from db with a different hub id? not a good idea at all!");
        if (newHubId != null) this.hubId = newHubId;
        // A null hub offline category is stored as 0, the unset marker used throughout this class.
        if (modelVersionNewer || offlineCategoryId == 0) this.offlineCategoryId = hubPlace.getOfflineCategoryId() != null ? hubPlace.getOfflineCategoryId() : 0;
        if (modelVersionNewer || onlineCategoryIds == null) this.onlineCategoryIds = hubPlace.getOnlineCategoryIds();
        if (modelVersionNewer || locationDescription == null) this.locationDescription = hubPlace.getLocationDescription();

        //NOTE: augment at a later point in time must be dealt with if we copy from a newer model version
    }

    PersistablePlace(final Cursor cursor, final Place.PlaceLoadingState loadingState) {
        // Columns 4 (type ordinal), 6 (name), 7 and 8 (latitude, longitude) and 5 (model version)
        // feed the superclass before loadFrom runs. Because the model version is already set,
        // loadFrom sees no newer version and fills only the fields still unset, which are all of
        // them on a fresh instance.
        super(Type.fromOrdinal(cursor.getInt(4)), cursor.getString(6), cursor.getDouble(7), cursor.getDouble(8), cursor.getInt(5), loadingState);
        loadFrom(cursor, true);
    }

    /**
     * create new place from parcel
     */
    PersistablePlace(final Parcel p, Type type) {
        super(p, type);

        // Read order must match writeToParcel exactly: id, uniqueId, hubId, offline category,
        // online category ids, location description, user record.
        this.id = ParcelHelper.readLongFromParcel(p);
        this.uniqueId = ParcelHelper.readLongFromParcel(p);
        this.hubId = ParcelHelper.readLongFromParcel(p);
        this.offlineCategoryId = p.readInt();
        this.onlineCategoryIds = ParcelHelper.readSerializableListFromParcel(p, String.class.getClassLoader());
        this.locationDescription = ParcelHelper.readStringFromParcel(p);
        this.userPlace = (UserPlace) ParcelHelper.readParcelableFromParcel(p, UserPlace.class.getClassLoader());
    }

    /**
     * create new place from hub (augment if cr is not null)
     */
    PersistablePlace(final HubPlace hubPlace, ContentResolver cr, PlaceLoadingState loadingState) {
        super(hubPlace.getType(), hubPlace.getName(), hubPlace.getLat(), hubPlace.getLng(), hubPlace.getModelVersion(), loadingState);
        // The hub data is copied first so the local lookup can use its ids. A null resolver skips
        // the local database entirely.
        loadFrom(hubPlace, true);
        if (cr!=null)
            loadFromLocalDb(cr);
    }

    @Override
    public HubPlace toHubPlace() {
        // Adds the identity and category fields to the hub place built by the superclass.
        HubPlace hubPlace = super.toHubPlace();

        hubPlace.setId(id);
        hubPlace.setUniqueId(uniqueId);
        hubPlace.setHubId(hubId);
        hubPlace.setOfflineCategoryId(offlineCategoryId);
        hubPlace.setOnlineCategoryIds(onlineCategoryIds);

        return hubPlace;
    }

    @Override
    protected void setItemContentUri(Uri contentUri) {
        // A null uri leaves the current local id unchanged.
        if (contentUri != null)
            this.id = HubContract.Places.getId(contentUri);
    }

    @Override
    public Uri getItemContentUri() {
        // Null until the place has a local row id.
        if (id != null)
            return HubContract.Places.buildUri(this.id);
        return null;
    }

    @Override
    public final Uri getContentUri() {
        return HubContract.Places.getContentUri();
    }

    @Override
    protected ContentValues toContentValues() {
        // The local id is deliberately left out, so an update never rewrites the row key.
        final ContentValues ret = new ContentValues();

        // we do not overwrite local id
        ret.put("uniqueId", uniqueId);
        ret.put("hubId", hubId);
        ret.put("modelVersion", getModelVersion());
        ret.put("offlineCategoryId", offlineCategoryId);
        // The list is stored as one "|"-joined string, which loadFrom(Cursor) splits back at
        // column 42.
        ret.put("onlineCategoyIds", StringHelper.implode(onlineCategoryIds, "|"));
        ret.put("locationDescription", getLocationDescription());
        ret.put("name", getName());
        ret.put("latitude", getLat());
        ret.put("longitude", getLng());
        ret.put("type", getType().getType());

        return ret;
    }

    @Override
    protected Persistable.DeletionMode getDeletionMode() {
        return Persistable.DeletionMode.NOT;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    protected void setId(long newId) {
        // This unboxes id, so the comparison is numeric: id 7 with newId 7 passes, id 7 with newId
        // 8 throws, and a null id accepts any value.
        if (this.id != null && this.id != newId) {
            throw new RuntimeException("updating to a different local id? not a good idea at all!");
        }
        this.id = newId;
    }

    @Override
    public boolean isPersistable() {
        return true;
    }

    @Override
    protected boolean shouldCache() {
        return true;
    }

    @Override
    protected void removedFromCache(boolean removedFromStorage) {
        // Places without a unique id were never registered by it, so there is nothing to evict.
        if (uniqueId != null)
            PlaceFactory.evictUniqueId(uniqueId);
    }

    @Override
    public void setDeleted(boolean deleted) {
        // The flag is passed to the user record so both are stored with the same deleted state.
        super.setDeleted(deleted);
        if (userPlace != null)
            userPlace.setDeleted(deleted);
    }

    @Override
    public synchronized Uri persist(ContentResolver cr, final Date lastSyncDate, boolean commitToParse) {
        // The superclass write runs first, and the user record then takes the local id held after
        // it, so a newly stored place links its record to the right row. The user record is
        // written only when commitToParse is false.
        final Uri result = super.persist(cr, lastSyncDate, commitToParse);
        if (!commitToParse && userPlace != null) {
            userPlace.setId(id);
            userPlace.persist(cr, lastSyncDate, commitToParse);
        }

        return result;
    }

    @Override
    public void setUserNote(String userNote) {
        // The user record is created lazily with the current local id, which may still be null;
        // persist sets it again before writing.
        if (userPlace == null)
            userPlace = new UserPlace(id);
        userPlace.setNote(userNote);
    }

    @Override
    public void setVisited() {
        setVisitDate(new Date());
    }

    @Override
    public void setVisitDate(Date visitDate) {
        if (userPlace == null)
            userPlace = new UserPlace(id);
        userPlace.setVisitDate(visitDate);
    }

    @Override
    public void setMessageId(Long messageId) {
        // A null message id creates no record when none exists, but clears the value on an
        // existing record.
        if (userPlace != null || messageId != null) {
            if (userPlace ==  null)
                userPlace = new UserPlace(id);
            userPlace.setMessageId(messageId);
        }
    }

    @Override
    protected void resetLazyLoadedFields() {
        super.resetLazyLoadedFields();
        // Dropping the cached list makes the next getCategories call rebuild it from the current
        // ids.
        categories = null;
    }

    @Override
    public UserPlace getUserPlace() {
        return userPlace;
    }

    @Override
    public String getUserNote() {
        return userPlace != null ? userPlace.getNote() : null;
    }

    @Override
    public boolean isVisited() {
        return userPlace != null && userPlace.getVisitDate() != null;
    }

    @Override
    public Date getVisitDate() {
        if (userPlace != null)
            return userPlace.getVisitDate();
        return null;
    }

    @Override
    public Long getMessageId() {
        if (userPlace != null)
            return userPlace.getMessageId();
        return null;
    }

    @Override
    public Date getLastModified() {
        // The user record's modification date wins; the place's own date is used only when there
        // is no record or the record has no date.
        Date lastModified = null;
        if (userPlace != null)
            lastModified = userPlace.getModifiedOn();
        return lastModified != null ? lastModified : getModifiedOn();
    }

    @Override
    public Long getUniqueId() {
        return uniqueId;
    }

    @Override
    public Long getHubId() {
        return hubId;
    }

    @Override
    public List<Category> getCategories() {
        // The result is cached even when empty. For example, if OnlineCategorySingleton is not
        // initialized, the empty list stays in place until resetLazyLoadedFields runs.
        if (categories == null) {
            categories = new ArrayList<>();
            // Online ids take precedence; the offline category is used only when the online list
            // is null or empty.
            if (onlineCategoryIds != null && !onlineCategoryIds.isEmpty()) {
                OnlineCategorySingleton onlineInstance = OnlineCategorySingleton.getInstance();
                if (onlineInstance != null) {
                    for (String onlineCategoryId : onlineCategoryIds) {
                        OnlineCategory onlineCategory = onlineInstance.getCategory(onlineCategoryId);
                        // Ids unknown to the singleton are skipped, so the list can be shorter
                        // than onlineCategoryIds.
                        if (onlineCategory != null) {
                            categories.add(onlineCategory);
                        }
                    }
                } else {
                    Logger.e("PublicPersistablePlace.getCategories", "Could not load online algolia categories because OnlineCategorySingleton is not initialized!");
                }
            } else {
                // 0 means no offline category, so nothing is looked up.
                if (offlineCategoryId != 0) {
                    OfflineCategory offlineCategory = OfflineCategorySingleton.getInstance().getCategory(offlineCategoryId);
                    if (offlineCategory != null) {
                        categories.add(offlineCategory);
                    }
                }
            }
        }
        return categories;
    }

    @Override
    public String getLocationDescription() {
        return locationDescription;
    }

    @Override
    public String getLocalizedLocationDescription() {
        // Returns the stored description unchanged, with no localization step.
        return locationDescription;
    }

    /**
     * for internal use / testing only!
     */
    void internalSetOfflineCategoryId(int offlineCategoryId) {
        this.offlineCategoryId = offlineCategoryId;
    }

    /**
     * for internal use / testing only!
     */
    void internalSetOnlineCategoryIds(final String... onlineCategoryIds) {
        // The values are copied into an ArrayList because Arrays.asList returns a fixed-size list.
        final List<String> temp = new ArrayList<>();
        temp.addAll(Arrays.asList(onlineCategoryIds));
        internalSetOnlineCategoryIds(temp);
    }

    /**
     * for internal use / testing only!
     */
    void internalSetOnlineCategoryIds(List<String> onlineCategoryIds) {
        this.onlineCategoryIds = onlineCategoryIds;
    }

    /**
     * for internal use / testing only!
     */
    void internalSetLocationDescription(String locationDescription) {
        this.locationDescription = locationDescription;
    }

    @Override
    public List<String> getOnlineCategoryIds() {
        return onlineCategoryIds;
    }

    @Override
    public boolean isSaved(ContentResolver cr) {
        // Whether the place is saved is decided by the list-membership query, not by the local row
        // id.
        return HubListPlace.queryIsPlaceSaved(cr, this);
    }

    @Override
    public Collection<HubList> getLists(final ContentResolver cr) {
        // A place without a local row id cannot belong to any list, so null is returned without
        // querying.
        if (id == null)
            return null;
        return HubList.queryByPlace(cr, this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields after the superclass data are written in the same order the parcel
        // constructor reads them back.
        super.writeToParcel(dest, flags);
        ParcelHelper.writeLongToParcel(dest, id);
        ParcelHelper.writeLongToParcel(dest, uniqueId);
        ParcelHelper.writeLongToParcel(dest, hubId);
        dest.writeInt(offlineCategoryId);
        ParcelHelper.writeSerializableListToParcel(dest, onlineCategoryIds);
        ParcelHelper.writeStringToParcel(dest, locationDescription);
        ParcelHelper.writeParcelableToParcel(dest, userPlace, flags);
    }
}
