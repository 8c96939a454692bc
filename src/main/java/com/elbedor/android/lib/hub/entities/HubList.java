/*
 * Represents one user list of places as a persistable row, with its list places held in memory and
 * keyed by place id. The query methods read a joined list/list-place cursor in which one list
 * spans several consecutive rows; the private cursor constructor consumes those rows and leaves
 * the cursor where the query loop expects it. Setters that clients use stamp lastInteraction in
 * epoch seconds and return this for chaining. Color is stored as an RGBA long and converted to and
 * from Android ARGB ints. addPlace and removePlace mark the boundary dirty, and reCalcBoundaryId
 * later derives one shared boundary for all places off the main thread.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.LongSparseArray;

import androidx.core.content.ContextCompat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.db.BoundarySingleton;
import com.elbedor.android.lib.db.OfflineCategorySingleton;
import com.elbedor.android.lib.db.OnlineCategorySingleton;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.poi.BoundaryHierarchy;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.poi.online.OnlineBoundary;
import com.elbedor.android.lib.poi.online.OnlineBoundaryHierarchy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HubList extends Persistable {
    /**
     * Holds only list places not flagged deleted: the cursor constructor skips deleted rows and
     * removeListPlace drops entries, so size() counts live places.
     */
    private HashMap<Long, HubListPlace> listPlacesByPlaceId = new HashMap<>();

    @Expose
    private int type;
    @Expose
    @SerializedName("listId")
    private Long hubId;
    @Expose
    @SerializedName("clientListId")
    private Long id;
    @Expose
    private String name;
    @Expose
    private Long userId;
    @Expose
    private Long imageId;
    @Expose
    private Long color;
    @Expose
    private Integer iconId;
    @Expose
    private Boolean shownOnMap;
    @Expose
    private Boolean showVisited;
    /**
     * Epoch seconds written by updateLastInteraction; serialized under the key listIndex and used
     * by queryForUI to order by LAST_INTERACTION.
     */
    @Expose
    @SerializedName("listIndex")
    private long lastInteraction;

    /**
     * Ordinal of ListPlaceSort, not sent to the hub but persisted as the listSort column.
     */
    private int listPlaceSortId;

    // not exposed to hub:
    private Integer boundaryId;
    /**
     * Set whenever a place is added or removed; only reCalcBoundaryId clears it.
     */
    private boolean boundaryIdDirty;

    /**
     * Precondition: the cursor sits on the first row of a list, and every following row with the
     * same id in column 0 belongs to that list.
     */
    private HubList(Cursor cursor) {
        super(cursor, 0, 15, 16, 14);
        // Columns are read by fixed index, so a projection of any other length would shift every
        // value; failing fast avoids silently wrong fields.
        if(cursor.getColumnCount() != HubContract.Lists.ProjectionWithListPlaces.projection.length) {
            throw new RuntimeException("Unexpected column count: "+cursor.getColumnCount()+", expected "+ HubContract.Lists.ProjectionWithListPlaces.projection.length);
        }

        hubId = getLong(cursor, 1);
        type = cursor.getInt(2);
        name = cursor.getString(3);
        userId = getLong(cursor, 4);
        imageId = getLong(cursor, 5);
        color = getLong(cursor, 6);
        iconId = getInt(cursor, 7);
        // Stored as 1 or 0; any other stored value reads as false.
        shownOnMap = (cursor.getInt(8)==1);
        showVisited = (cursor.getInt(9)==1);
        lastInteraction = cursor.getLong(10);
        listPlaceSortId = cursor.getInt(11);
        boundaryId = getInt(cursor, 12);
        boundaryIdDirty = getBoolean(cursor, 13);

        // read all joined list place rows belonging to this list
        do {
            // A row whose column 17 is null carries no list place, so nothing is added for it.
            if(!cursor.isNull(17)) {
                HubListPlace listPlace = new HubListPlace(cursor, id);
                // skip deleted list places
                if(!listPlace.isDeleted()) {
                    listPlacesByPlaceId.put(listPlace.getPlaceId(), listPlace);
                }
            }

            // Stops at the end of the cursor or at the first row of the next list; id must already
            // be set by the superclass constructor for this unboxed comparison.
            if(!cursor.moveToNext() || id != cursor.getLong(0)) {
                break;
            }
        } while(true);
        // Steps back so the cursor rests on this list's last row. Example with rows A, A, B: rows
        // 0 and 1 are read, the move to row 2 finds B and breaks, and this returns to row 1; the
        // caller's moveToNext then lands on row 2 for B. At the end of the cursor it returns to
        // the last row likewise.
        cursor.moveToPrevious();
    }

    private HubList() {
        super(null);
    }

    /**
     * Each setter called here also stamps lastInteraction, so a new list starts with the current
     * time.
     */
    public HubList(Context context, ListType type, String name) {
        super(null);
        setType(type);
        setName(name);

        setIcon(HubListIcon.ICON_POI_CAT);
        setListPlaceSort(ListPlaceSort.DATE_ADDED);
        setColor(ContextCompat.getColor(context, R.color.list_default));
        setShownOnMap(true);
        setShowVisited(true);
    }

    /**
     * Builds one HubList per run of rows sharing a list id. The sort order must keep a list's rows
     * adjacent; otherwise one list yields several objects, each holding only part of its places.
     * Returns an empty collection when the provider returns no cursor.
     */
    public static Collection<HubList> query(ContentResolver contentResolver, String selection, String[] selectionArgs, String sortOrder) {
        Collection<HubList> lists = new ArrayList<>();
        Cursor cursor = contentResolver.query(HubContract.Lists.buildListPlacesUri(), HubContract.Lists.ProjectionWithListPlaces.projection, selection, selectionArgs, sortOrder);
        if(cursor!=null) {
            try {
                if(cursor.moveToFirst()) {
                    while(!cursor.isAfterLast()) {
                        lists.add(new HubList(cursor));
                        cursor.moveToNext();
                    }
                }
            } finally {
                if(cursor!=null) {
                    cursor.close();
                }
            }
        }
        return lists;
    }

    /**
     * query local ids by remote ids
     */
    public static LongSparseArray<Long> queryLocalIdsByHubIds(ContentResolver contentResolver, Collection<Long> hubIds) {
        LongSparseArray<Long> fromHubIdToLocalIdMap = new LongSparseArray<>();
        StringBuilder selection = null;
        // With null or empty hubIds no selection is passed, so every list is queried; otherwise
        // the ids are joined into a literal in clause.
        if(hubIds!=null && !hubIds.isEmpty()) {
            selection = new StringBuilder();
            selection.append("lists.hubId")
                    .append(" in (")
                    .append(StringHelper.implode(hubIds, ","))
                    .append(")");
        }
        Cursor cursor = contentResolver.query(HubContract.Lists.getContentUri(), new String[]{
                        "lists._id",
                        "lists.hubId"
                }, selection != null ? selection.toString() : null, null, null);
        if(cursor!=null) {
            try {
                if(cursor.moveToFirst()) {
                    while(!cursor.isAfterLast()) {
                        // Lists without a hub id have no remote key and are skipped; if two rows
                        // share a hub id, the later row's local id wins.
                        if(!cursor.isNull(1)) {
                            fromHubIdToLocalIdMap.put(cursor.getLong(1), cursor.getLong(0));
                        }
                        cursor.moveToNext();
                    }
                }
            } finally {
                if(cursor!=null) {
                    cursor.close();
                }
            }
        }
        return fromHubIdToLocalIdMap;
    }

    public static Collection<HubList> queryForUpsync(ContentResolver contentResolver) {
        // Selects lists whose modifyDate is later than their syncDate, meaning local changes not
        // yet pushed.
        return query(contentResolver, "lists.syncDate<lists.modifyDate", null, null);
    }

    public static Collection<HubList> queryForUI(ContentResolver contentResolver, ListSort sort) {
        // A null sort, DISTANCE or BOUNDARY_ALPHABETICAL leaves orderBy null, so no order is
        // requested from the provider.
        String orderBy = null;
        if(sort != null) {
            switch(sort) {
                case DATE_ADDED:
                    orderBy = "lists.createDate desc";
                    break;
                case NAME_ALPHABETICAL:
                    orderBy = "lists.name asc";
                    break;
                case LAST_INTERACTION:
                    orderBy = "lists.lastInteraction desc";
                    break;
            }
        }
        // Only non-deleted PRIVATE lists; type is stored as the ListType ordinal, so the argument
        // is "1".
        return query(contentResolver, "lists.deleted=0 and lists.type=?", new String[]{Integer.toString(ListType.PRIVATE.ordinal())}, orderBy);
    }

    public static int queryUIListCount(ContentResolver contentResolver) {
        int count = 0;
        // Same filter as queryForUI, but only the id column is fetched and just the rows are
        // counted.
        Cursor cursor = contentResolver.query(HubContract.Lists.getContentUri(), new String[]{
                        "lists._id"
                },
                "lists.deleted=0 and lists.type=?", new String[]{Integer.toString(ListType.PRIVATE.ordinal())}, null);
        if(cursor!=null) {
            try {
                count = cursor.getCount();
            } finally {
                if(cursor!=null) {
                    cursor.close();
                }
            }
        }

        return count;
    }

    public static Collection<String> queryNames(ContentResolver contentResolver) {
        Collection<String> names = new ArrayList<>();
        // Covers non-deleted lists of every type, unlike queryForUI; null names are left out.
        Cursor cursor = contentResolver.query(HubContract.Lists.getContentUri(), new String[]{
                "lists.name"
            },
            "lists.deleted=0", null, null);
        if(cursor!=null) {
            try {
                if(cursor.moveToFirst()) {
                    while(!cursor.isAfterLast()) {
                        String name = cursor.getString(0);
                        if(name!=null) {
                            names.add(name);
                        }
                        cursor.moveToNext();
                    }
                }
            } finally {
                if(cursor!=null) {
                    cursor.close();
                }
            }
        }
        return names;
    }


    public static Collection<HubList> queryByPlace(ContentResolver contentResolver, Place place) {
        // A place without a local id cannot be linked to any list, so the provider is not queried.
        if(place.getId() == null) {
            return new ArrayList<>();
        }
        // The subquery selects ids of non-deleted lists with a non-deleted list place for this
        // place; the where conditions on listplaces make the outer join behave like an inner one.
        // The outer query then loads each matching list with all of its places, sorted by name.
        return query(contentResolver, "lists._id in ("
                + "select distinct lists._id from lists "
                + "  left outer join listplaces "
                + "  on lists._id = listplaces.listId "
                + "where lists.deleted=0 "
                + "  and listplaces.deleted=0 "
                + "  and listplaces.placeId=?"
                + ")", new String[]{Long.toString(place.getId())}, "lists.name asc");
    }

    public static HubList queryByLocalId(ContentResolver contentResolver, long localId, boolean considerCache) {
        // The cache is keyed by content URI and local id; shouldCache returning true lets
        // instances be found there.
        HubList cachedList = considerCache
                ? (HubList) Persistable.getFromCache(HubContract.Lists.getContentUri(), localId) // try to get from cache
                : null;

        if(cachedList != null) {
            return cachedList; // return if cached
        }
        // query from database
        Collection<HubList> lists = query(contentResolver, "lists._id=?", new String[]{String.valueOf(localId)}, null);
        // Returns the first match, or null when no list has this local id.
        return !lists.isEmpty() ? lists.iterator().next() : null;
    }

    /**
     * get with caching
     */
    public static HubList queryByLocalId(ContentResolver contentResolver, long localId) {
        return queryByLocalId(contentResolver, localId, true);
    }

    /**
     * get without caching
     */
    static HubList queryByHubId(ContentResolver contentResolver, long hubId) {
        // Always reads from the provider; the cache is not consulted.
        Collection<HubList> lists = query(contentResolver, "lists.hubId=?", new String[]{String.valueOf(hubId)}, null);
        return !lists.isEmpty() ? lists.iterator().next() : null;
    }

    public Collection<Category> queryDistinctPrimaryCategories(ContentResolver contentResolver) {
        Collection<Category> categories = new ArrayList<>();
        // Rows come from a per-list URI; column 0 is an online category id string and column 1 an
        // offline integer id.
        Cursor cursor = contentResolver.query(HubContract.Lists.buildPrimaryCategoryIdsUri(id), HubContract.PrimaryCategoryIds.Projection.projection,
                "listplaces.deleted=0",
                null, null);
        if(cursor!=null) {
            try {
                if(cursor.moveToFirst()) {
                    OnlineCategorySingleton onlineCategorySingleton = OnlineCategorySingleton.getInstance();
                    OfflineCategorySingleton offlineCategorySingleton = OfflineCategorySingleton.getInstance();
                    while(!cursor.isAfterLast()) {
                        Category category = null;
                        String onlinePrimCatId = cursor.getString(0);
                        // The online category is preferred and the offline one used as fallback; a
                        // row that resolves to neither adds nothing.
                        if(onlinePrimCatId != null) {
                            category = onlineCategorySingleton.getCategory(onlinePrimCatId);
                        }
                        if(category == null) {
                            // fall back to the offline category
                            if(!cursor.isNull(1)) {
                                int offlinePrimCatId = cursor.getInt(1);
                                category = offlineCategorySingleton.getCategory(offlinePrimCatId);
                            }
                        }
                        if(category!=null) {
                            categories.add(category);
                        }
                        cursor.moveToNext();
                    }
                }
            } finally {
                if(cursor!=null) {
                    cursor.close();
                }
            }
        }
        return categories;
    }

    public void updateFrom(HubList hubList) {
        // When this list has no hub id, the local ids must match; when it has no local id, the hub
        // ids must match. If both ids are set no check runs, e.g. id 5 with hubId 9 accepts any
        // source.
        if(this.hubId == null && (hubList.id == null || !hubList.id.equals(this.id))) {
            throw new RuntimeException("update from a different list id? not a good idea at all!");
        }
        if(this.id == null && (hubList.hubId == null || !hubList.hubId.equals(this.hubId))) {
            throw new RuntimeException("update from a different hub list id? not a good idea at all!");
        }
        // Copies only the hub-exposed fields; the local id, sort, boundary fields and list places
        // are kept as they are.
        super.updateFrom(hubList);
        this.hubId = hubList.hubId;
        this.type = hubList.type;
        this.name = hubList.name;
        this.userId = hubList.userId;
        this.imageId = hubList.imageId;
        this.color = hubList.color;
        this.iconId = hubList.iconId;
        this.shownOnMap = hubList.shownOnMap;
        this.showVisited = hubList.showVisited;
        this.lastInteraction = hubList.lastInteraction;
    }

    @Override
    protected void setItemContentUri(Uri itemContentUri) {
        if(itemContentUri != null) {
            setId(HubContract.Lists.getId(itemContentUri));
        }
    }

    @Override
    public Uri getItemContentUri() {
        // Null until the list has a local id.
        return id!=null?HubContract.Lists.buildUri(id):null;
    }

    @Override
    public Uri getContentUri() {
        return sgetContentUri();
    }

    static Uri sgetContentUri() {
        return HubContract.Lists.getContentUri();
    }

    @Override
    protected ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("hubId", hubId);
        values.put("type", type);
        values.put("name", getName());
        values.put("userId", userId);
        values.put("imageId", imageId);
        values.put("color", color);
        values.put("iconId", iconId);
        values.put("shownOnMap", isShownOnMap() ? 1 : 0);
        values.put("showVisited", isShowVisited() ? 1 : 0);
        values.put("lastInteraction", lastInteraction);
        values.put("listSort", listPlaceSortId);

        values.put("boundaryId", boundaryId);
        values.put("boundaryIdDirty", boundaryIdDirty ? 1 : 0);

        return values;
    }

    @Override
    protected DeletionMode getDeletionMode() {
        // Deletion only flags the row, which is why the queries filter on lists.deleted=0.
        return DeletionMode.SOFT;
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Propagates the local id into every held list place so their relation rows point at this list
     * once persisted.
     */
    @Override
    protected void setId(long localId) {
        this.id = localId;
        // also update list place list ids
        if(listPlacesByPlaceId !=null && !listPlacesByPlaceId.isEmpty()) {
            for(HubListPlace listPlace : listPlacesByPlaceId.values()) {
                if(listPlace.getListId()==null || listPlace.getListId()!=localId) {
                    listPlace.setListId(localId);
                }
            }
        }
    }

	/**
	 * Builds suggestions in a fixed order: place-based ones, then hub-message-based ones, then
	 * four fixed defaults. Suggestions matching an existing list name are then removed; duplicates
	 * among the suggestions themselves are kept.
	 */
	public static List<String> getNameSuggestions(Context context, Place contextPlace, HubMessage hubMessage) {
		List<String> nameSuggestions = new ArrayList<>();

        Resources resources = context.getResources();

        if(contextPlace != null) {
            // offer current location
            String locationDescription = contextPlace.getLocalizedLocationDescriptionGlobal();
            if (StringHelper.isNotEmpty(locationDescription)) {
                nameSuggestions.add(String.format(resources.getString(R.string.two_strings_separated_by_space), locationDescription,
                        new SimpleDateFormat("yyyy", Locale.US).format(new Date())));
            }
            BoundaryHierarchy boundaryHierarchy = contextPlace.getBoundaryHierarchy();
            if(boundaryHierarchy!=null) {
                locationDescription = boundaryHierarchy.getBoundaryDescription();
                if (StringHelper.isNotEmpty(locationDescription)) {
                    String templateString = resources.getString(R.string.list_name_suggestion_my_trip);
                    nameSuggestions.add(String.format(templateString, locationDescription));
                }
            }

            // offer the category of the place
            String categories = contextPlace.getDisplayPluralCategoryName();
            if(StringHelper.isNotEmpty(categories)) {
                String templateString = resources.getString(R.string.list_name_suggestion_categories_to_visit);
                nameSuggestions.add(String.format(templateString, categories));
            }
        }

        if(hubMessage != null) {
            // propose the hub message title itself
            nameSuggestions.add(hubMessage.getTrimmedTitle());

            // offer location of the hub message
            String locationDescription = hubMessage.getLocationDescription();
            if(StringHelper.isNotEmpty(locationDescription)) {
                String templateString = resources.getString(R.string.list_name_suggestion_my_trip);
                nameSuggestions.add(String.format(templateString, locationDescription));
            }

            // offer message tags
            Collection<HubTag> hubTags = HubTag.queryByLocalId(context.getContentResolver(), hubMessage.getTagIds());
            HubTag prevHubTag = null;
            // The first tag is paired with each later one; with tags A, B and C this adds two
            // suggestions, A with B and A with C. A single tag adds nothing.
            for(HubTag hubTag : hubTags) {
                if(prevHubTag == null) {
                    prevHubTag = hubTag;
                } else {
                    // suggest the first tag combined with each further tag
                    nameSuggestions.add(String.format(resources.getString(R.string.two_strings_separated_by_comma), prevHubTag.getName(), hubTag.getName()));
                }
            }
        }

        // offer list default name suggestions
        nameSuggestions.add(resources.getString(R.string.list_name_suggestion_must_see_places));
        nameSuggestions.add(resources.getString(R.string.list_name_suggestion_bucket_list));
        nameSuggestions.add(resources.getString(R.string.list_name_suggestion_where_i_am_staying));
        nameSuggestions.add(resources.getString(R.string.list_name_suggestion_my_favorites));

        // remove suggestions that are already existing list names
        Set<String> existingListNamesSet = new HashSet<>();
        existingListNamesSet.addAll(queryNames(context.getContentResolver()));
        Iterator<String> nameSuggestIt = nameSuggestions.iterator();
        while(nameSuggestIt.hasNext()) {
            if(existingListNamesSet.contains(nameSuggestIt.next())) {
                nameSuggestIt.remove();
            }
        }

        return nameSuggestions;
	}

    /**
    * android icons we offer list to use
    *
    * the ordinals of this enum are use as icon id's, so don't change them.
    */
    public enum HubListIcon {
 	   /**
 	    * Persisted as iconId by ordinal, so appending is the only order-preserving change.
 	    */
 	   ICON_POI_CAT(false),
	    ICON_STAR(false),
	    ICON_TRIANGLE(false),
		ICON_SQUARE(false),
		ICON_PENTAGON(false),
		ICON_CIRCLE(false),
		ICON_HOUSE(true),
		ICON_COOK(true),
		ICON_SHOPPING_CART(true),
		ICON_SIGHTS(true),
		ICON_MUSIC(true);

		/**
		 * True for icons flagged as premium in the constants above.
		 */
		private final boolean premiumIcon;

		private HubListIcon(boolean premiumIcon) {
			this.premiumIcon = premiumIcon;
		}

        public boolean isPremiumIcon() {
			return premiumIcon;
		}
		
        /**
         * Returns null for any out-of-range ordinal, negative ones included, since both raise
         * ArrayIndexOutOfBoundsException.
         */
        public static HubListIcon fromOrdinal(int ordinal) {
            try {
                return values()[ordinal];
			} catch(java.lang.ArrayIndexOutOfBoundsException aioobe) {
				return null;
			}
		} 
   }
    
   /**
    * colors we offer list to use
    * 
    * the ordinals of this enum are use as color id's, so don't change them.
    */
    public enum HubListColor {
	    /**
	     * Each constant pairs a color resource with a premium flag; only the first five are
	     * non-premium.
	     */
	    RED(R.color.list_color_1, false),
	    LIGHT_TURQUOISE(R.color.list_color_2, false),
	    YELLOW(R.color.list_color_3, false),
	    PURPLE(R.color.list_color_4, false),
	    BLUE(R.color.list_color_5, false),
		LIGHT_BLUE(R.color.list_color_6, true),
		PINK(R.color.list_color_7, true),
		GREEN(R.color.list_color_8, true),
		DARK_BLUE(R.color.list_color_9, true),
		ORANGE(R.color.list_color_10, true)
		;

		private final int colorRes;
		private final boolean premiumColor;

		private HubListColor(int colorRes, boolean premiumColor) {
			this.colorRes = colorRes;
			this.premiumColor = premiumColor;
		}

		public int getColorRes() {
			return colorRes;
		}

        public boolean isPremiumColor() {
			return premiumColor;
		}
		
        /**
         * Returns null for any out-of-range ordinal, negative ones included.
         */
        public static HubListColor fromOrdinal(int ordinal) {
            try {
                return values()[ordinal];
			} catch(java.lang.ArrayIndexOutOfBoundsException aioobe) {
				return null;
			}
		} 
   }


    /**
     * Stored in the type column by ordinal: NONE is 0, PRIVATE 1, COLLABORATIVE 2.
     */
    public static enum ListType {
        NONE,
        PRIVATE,
        COLLABORATIVE;

        public static ListType fromOrdinal(int ordinal) {
            // Explicit range check returning null instead of catching the exception.
            if(ordinal<values().length && ordinal>=0) {
                return values()[ordinal];
            }
            return null;
        }
    }

    /**
     * Stored as listPlaceSortId by ordinal; getListPlaceSort falls back to DATE_ADDED for unknown
     * values.
     */
    public static enum ListPlaceSort {
        DATE_ADDED,
        DISTANCE,
        ALPHABETICAL,
        POPULAR,
        ;

        /**
         * Returns null for any out-of-range ordinal.
         */
        public static ListPlaceSort fromOrdinal(int ordinal) {
            try {
                return values()[ordinal];
            } catch(java.lang.ArrayIndexOutOfBoundsException aioobe) {
                return null;
            }
        }
    }

    /**
     * queryForUI maps only DATE_ADDED, NAME_ALPHABETICAL and LAST_INTERACTION to an SQL order.
     */
    public static enum ListSort {
        DATE_ADDED,
        DISTANCE,
        NAME_ALPHABETICAL,
        BOUNDARY_ALPHABETICAL,
        LAST_INTERACTION,
        ;

        /**
         * Returns null for any out-of-range ordinal.
         */
        public static ListSort fromOrdinal(int ordinal) {
            try {
                return values()[ordinal];
            } catch(java.lang.ArrayIndexOutOfBoundsException aioobe) {
                return null;
            }
        }
    }

    public String getName() {
        // Never returns null, so callers and toContentValues get an empty string instead.
        return name==null?"":name;
    }

    public HubList setName(String name) {
        this.name = name;
        updateLastInteraction();

        return this;
    }

    public Long getUserId() {
        return userId;
    }

    public HubList setUserId(Long userId) {
        this.userId = userId;
        updateLastInteraction();

        return this;
    }

    public Long getImageId() {
        return imageId;
    }

    public HubList setImageId(Long imageId) {
        this.imageId = imageId;
        updateLastInteraction();

        return this;
    }

    public Long getHubId() {
        return hubId;
    }

    public ListType getType() {
        // May return null when the stored ordinal is outside ListType.
        return ListType.fromOrdinal(type);
    }

    public HubList setType(ListType type) {
        // Throws NullPointerException for a null type, since ordinal() is called on it.
        this.type = type.ordinal();
        updateLastInteraction();

        return this;
    }

    /**
     * Hub colors pack red, green, blue and alpha from the high byte down. Example: hub 0xFF0000FF
     * gives red 0xFF, green 0, blue 0, alpha 0xFF, i.e. Android 0xFFFF0000.
     */
    public static int hubColorToAndroidColor(long hubColor) {
        int red = (int)((hubColor>>24)&0xff);
        int green = (int)((hubColor>>16)&0xff);
        int blue = (int)((hubColor>>8)&0xff);
        int alpha = (int)(hubColor&0xff);
        return Color.argb(alpha, red, green, blue);
    }

    public static long androidColorToHubColor(int androidColor) {
        // The cast binds before the shift, so red values of 128 or more do not overflow into a
        // negative int. Example: Android 0xFFFF0000 gives 0xFF000000, then alpha ORs in 0xFF to
        // make 0xFF0000FF.
        long hubColor = (long)Color.red(androidColor)<<24;
        hubColor |= ((long)Color.green(androidColor)<<16);
        hubColor |= (long)Color.blue(androidColor)<<8;
        hubColor |= Color.alpha(androidColor);
        return hubColor;
    }

    public Integer getColor() {
        // Returns null when no color is set, otherwise the Android ARGB int.
        return color!=null?hubColorToAndroidColor(color):null;
    }

    public String getColorCode() {
        return color!=null?getColorCode(color):null;
    }

    /**
     * Alpha is dropped; bytes print as lowercase hex, so 0xFF0000FF becomes "ff0000".
     */
    public static String getColorCode(long hubColor) {
        int red = (int)((hubColor>>24)&0xff);
        int green = (int)((hubColor>>16)&0xff);
        int blue = (int)((hubColor>>8)&0xff);
        return String.format("%02x%02x%02x", red, green, blue);
    }

    public HubList setColor(Integer color) {
        // A null color clears the field; either way lastInteraction is stamped.
        if(color != null) {
            this.color = androidColorToHubColor(color);
        } else {
            this.color = null;
        }
        updateLastInteraction();

        return this;
    }

    public HubListIcon getIcon() {
        return getIcon(iconId);
    }

    public static HubListIcon getIcon(Integer iconId) {
        HubListIcon icon = iconId != null ? HubListIcon.fromOrdinal(iconId) : null;
        // Null or unknown ids fall back to ICON_POI_CAT, so the result is never null.
        return icon != null ? icon : HubListIcon.ICON_POI_CAT;
    }

    public HubList setIcon(HubListIcon icon) {
        // Throws NullPointerException for a null icon.
        this.iconId = icon.ordinal();
        updateLastInteraction();

        return this;
    }

    public ListPlaceSort getListPlaceSort() {
        ListPlaceSort sort = ListPlaceSort.fromOrdinal(listPlaceSortId);
        return sort!=null?sort:ListPlaceSort.DATE_ADDED;
    }

    /**
     * Unlike the other setters this does not stamp lastInteraction and does not chain.
     */
    public void setListPlaceSort(ListPlaceSort sort) {
        this.listPlaceSortId = sort.ordinal();
    }

    public boolean isShownOnMap() {
        // A missing value counts as shown.
        return shownOnMap!=null?shownOnMap:true;
    }

    public HubList setShownOnMap(boolean shownOnMap) {
        this.shownOnMap = shownOnMap;
        updateLastInteraction();

        return this;
    }

    public boolean isShowVisited() {
        // A missing value counts as showing visited places.
        return showVisited!=null?showVisited:true;
    }

    public HubList setShowVisited(boolean showVisited) {
        this.showVisited = showVisited;
        updateLastInteraction();

        return this;
    }

    public Integer getBoundaryId() {
        return boundaryId;
    }

    public OnlineBoundary getBoundary() {
        // Null when no boundary has been computed; -1 and ids unknown to BoundarySingleton are
        // passed through to its lookup.
        return boundaryId != null ? BoundarySingleton.getInstance().getBoundary(boundaryId) : null;
    }

    public boolean isBoundaryIdDirty() {
        return boundaryIdDirty;
    }

    /**
     * Only sets the flag; reCalcBoundaryId is what clears it.
     */
    public void setBoundaryIdDirty() {
        this.boundaryIdDirty = true;
    }

    /**
     * Must run off the main thread because it queries and loads places; synchronized so concurrent
     * runs on one list do not interleave. Returns true only when the boundary or the flag changed
     * and the list was persisted.
     */
    public synchronized boolean reCalcBoundaryId(ContentResolver contentResolver) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getAccount must not be called on the main thread");
        }

        // A list with no places has no boundary, and that result is final, so the flag is cleared.
        if(listPlacesByPlaceId.isEmpty()) {
            boundaryId = null;
            boundaryIdDirty = false;
            persist(contentResolver, null, true);
            return true;
        }

        // The keys are copied into a new set so the query gets a set independent of the map's live
        // key view.
        Collection<Place> places = PlaceFactory.queryByLocalIds(contentResolver, new HashSet<>(listPlacesByPlaceId.keySet()));
        Integer boundaryId = null;
        if(!places.isEmpty()) {
            // descend the boundary levels as long as all places share one single boundary

            int boundaryLevel = 0;
            // Descends one hierarchy level per pass while all places agree. Example: every place
            // shares level-0 boundary X, and at level 1 they split between Y and Z, so X is kept.
            do {
                Set<Integer> boundarySet = new HashSet<>();
                for(Place place : places) {
                    // Called on every place in every pass, so deep hierarchies repeat this per
                    // level.
                    place.loadFromAlgolia();
                    BoundaryHierarchy boundaryHierarchy = place.getBoundaryHierarchy();
                    // Places whose hierarchy is not an OnlineBoundaryHierarchy contribute nothing
                    // at any level.
                    if (boundaryHierarchy instanceof OnlineBoundaryHierarchy) {
                        OnlineBoundary boundary = ((OnlineBoundaryHierarchy) boundaryHierarchy).getBoundaryAt(boundaryLevel);
                        if (boundary != null) {
                            boundarySet.add(boundary.getBoundary_id());
                        }
                    }
                }

                // at level 0, if there is more than one there is no clear winner
                if(boundaryLevel==0 && boundarySet.size() > 1) {
                    // -1 marks a list spread over several top-level boundaries, which is distinct
                    // from null.
                    boundaryId = -1;
                    break;
                }

                // No place has a boundary at this level, so the last single id found, or null at
                // level 0, is the result.
                if(boundarySet.isEmpty()) {
                    break;
                }

                if(boundarySet.size() > 1) {
                    break;
                }

                boundaryId = boundarySet.iterator().next();
                boundaryLevel++;
            } while(true);
        }

        // A null result keeps the list marked dirty so it is recalculated later; any found id, -1
        // included, clears it.
        boolean newBoundaryIdDirty = boundaryId == null;
        // Nothing is persisted when both the id and the flag are unchanged.
        if((boundaryId != null ? boundaryId.equals(this.boundaryId) : this.boundaryId == null)
                && this.boundaryIdDirty == newBoundaryIdDirty) {
            return false;
        }
        this.boundaryId = boundaryId;
        this.boundaryIdDirty = newBoundaryIdDirty;
        persist(contentResolver, null, true);
        return true;
    }

    public long getLastInteraction() {
        return lastInteraction;
    }

    private void updateLastInteraction() {
        // Integer division truncates to whole seconds since the epoch.
        lastInteraction = System.currentTimeMillis()/1000L;
    }

	/**
	 * Re-adding a place merges the new values into the held object and keeps that instance; only a
	 * new place marks the boundary dirty and stamps lastInteraction.
	 */
	private HubListPlace addListPlace(HubListPlace listPlace) {
        HubListPlace existingListPlace = listPlacesByPlaceId.get(listPlace.getPlaceId());
        if(existingListPlace != null) {
            // update with the values passed in
            existingListPlace.updateFrom(listPlace);
        } else {
            existingListPlace = listPlace;
            boundaryIdDirty = true;
            updateLastInteraction();
        }
        listPlacesByPlaceId.put(existingListPlace.getPlaceId(), existingListPlace);
		return existingListPlace; // return existing list place even though updated
	}

	private HubListPlace removeListPlace(Long placeId) {
        // The removed object is flagged deleted and returned so the caller can persist the
        // deletion; a place not in the list returns null and changes nothing.
        HubListPlace listPlace = listPlacesByPlaceId.remove(placeId); // remove from map so we don't have "DELETED" records lying around
        if(listPlace != null) {
            listPlace.setDeleted(true);
            boundaryIdDirty = true;
            updateLastInteraction();
        }
		return listPlace;
	}

	public Collection<HubListPlace> getListPlaces() {
		// Returns the map's live values view, so later adds and removes show through it.
		return listPlacesByPlaceId.values();
	}

    public int size() {
        return listPlacesByPlaceId.size();
    }

    public int getNumVisited() {
        int numVisited = 0;
        for(HubListPlace listPlace : listPlacesByPlaceId.values()) {
            if(listPlace.isVisited()) {
                numVisited++;
            }
        }
        return numVisited;
    }


    /**
     * Add a place and persist the list relation
     */
    public HubListPlace addPlace(ContentResolver contentResolver, Place place) {
        return addPlace(contentResolver, place, true);
    }

    public HubListPlace addPlace(ContentResolver contentResolver, Place place, boolean persist) {
        // first persist place
        if(place.getId() == null) {
            place.persist(contentResolver);
        }
        // then persist list relation
        HubListPlace listPlace = addListPlace(new HubListPlace(this, place));
        if(persist) {
            listPlace.persist(contentResolver);
        }
        return listPlace;
    }

    public HubListPlace removePlace(ContentResolver contentResolver, Place place) {
        return removePlace(contentResolver, place, true);
    }

    public HubListPlace removePlace(ContentResolver contentResolver, Place place, boolean persist) {
        // a place without local id can't be part of the list
        Long placeId = place.getId();
        if(placeId == null) {
            return null;
        }

        // then persist list relation
        HubListPlace listPlace = removeListPlace(placeId);
        if(persist && listPlace != null) {
            listPlace.persist(contentResolver);
        }

        return listPlace;
    }

    public Map<String, Object> getTrackingParams() {
        Map<String, Object> trackingParams = new HashMap<>();
        trackingParams.put("list_name", getName());
        trackingParams.put("list_size", size());
        trackingParams.put("current_icon", getIcon());
        trackingParams.put("current_color", getColorCode());
        trackingParams.put("current_visibility", isShownOnMap() ? "visible" : "hidden");
        // Reports "NO" only when the visited feature is available and visited places are hidden.
        trackingParams.put("current_show_visited", AppFeatureManager.getInstance().hasVisited() && !isShowVisited() ? "NO" : "YES");
        return trackingParams;
    }

    @Override
    public String toString() {
        return "HubList type="+type+", hubId="+hubId+", name='"+name+"'";
    }

    @Override
    protected boolean shouldCache() {
        // Enables caching, which queryByLocalId relies on when considerCache is true.
        return true;
    }
}
