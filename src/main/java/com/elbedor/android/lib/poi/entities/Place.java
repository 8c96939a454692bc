/*
 * Defines the shared base for every kind of point of interest: a type code, a name, a position, a
 * model version and a loading state, plus a large set of overridable getters that return null,
 * false or zero here. The data arrives through the package-private loadFrom overloads from online
 * search results, offline index entries, local database rows and hub places. Each overload first
 * clears the cached localized values and then applies the same version-upgrade rule. Localized
 * name, wiki abstract and wiki article names are resolved lazily from the current UI language and
 * cached, as are the containing downloaded map and the primary category. Instances travel between
 * components as Parcels, so writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.elbedor.android.lib.poi.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.db.OnlineCategorySingleton;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.BoundaryHierarchy;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.offlinealgolia.OfflinePlaceHelper;
import com.elbedor.android.lib.poi.entities.offlinealgolia.PlaceIndexable;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;
import com.elbedor.android.lib.poi.online.OpeningHours;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class Place extends Persistable implements Parcelable {
    /**
     * How much of a place's data has been loaded. Each constant carries a stable integer code that
     * is written to Parcels and read back with fromOrdinal, so the codes must not be renumbered.
     */
    public enum PlaceLoadingState {
        MINI(0),
        FULL(1),
        FULL_EXTRA(2);
        private final int type;

        /**
         * Maps each integer code to its constant, filled once in the static block below.
         * fromOrdinal returns null for a code with no constant, because SparseArray.get yields
         * null for a missing key.
         */
        private static SparseArray<PlaceLoadingState> ordinals;
        public static PlaceLoadingState fromOrdinal(int n) {return ordinals.get(n);}
        
        static {
            ordinals = new SparseArray<>(values().length);
            // Keys are the declared codes, not Enum.ordinal(), so reordering the constants keeps
            // old Parcels readable.
            for (PlaceLoadingState s : values()) {ordinals.put(s.getType(), s);}
        }

        PlaceLoadingState(int t) { this.type = t; }
        public int getType() { return this.type; }
    }

    /**
     * Kind of place, stored as its integer code. Deprecated constants keep their codes so that
     * values stored earlier still map back to a constant through fromOrdinal.
     */
    public enum Type {
        PUBLIC(0),
        @Deprecated
        ADDON(1),
        @Deprecated
        USERPUBLIC(2),
        PRIVATE(3),
        ADDR(4),
        @Deprecated
        PRIVATERATING(5);

        private final int type;

        private static SparseArray<Type> ordinals;
        /**
         * Looks up a constant by its stored code; for example, fromOrdinal(4) returns ADDR and an
         * unused code returns null.
         */
        public static Type fromOrdinal(int n) {return ordinals.get(n);}
        
        static {
            ordinals = new SparseArray<>(values().length);
            for (Type s : values()) {ordinals.put(s.getType(), s);}
        }
        
        Type(int t) { this.type = t; }
        public int getType() { return this.type; }
        /**
         * Only PRIVATE and ADDR count as private types; the deprecated USERPUBLIC and
         * PRIVATERATING do not.
         */
        public boolean isPrivateType() {return this == Type.PRIVATE || this == ADDR;}
    }

    public static final String ARRAY_SERIALIZATION_SEPARATOR = "|";
    /**
     * The separator is a regex metacharacter, so it is escaped for use with String.split;
     * "a|b".split(ARRAY_DESERIALIZATION_REGEX) gives "a" and "b" instead of single characters.
     */
    public static final String ARRAY_DESERIALIZATION_REGEX = "\\" + ARRAY_SERIALIZATION_SEPARATOR;
    /**
     * Bit positions for per-field presence flags. They run from 0 to 40, so a mask holding all of
     * them needs a 64-bit long rather than an int.
     */
    public static final int BIT_HAS_WIKI_ABSTRACT_EN = 0;
    public static final int BIT_HAS_WIKI_ABSTRACT_DE = 1;
    public static final int BIT_HAS_WIKI_ABSTRACT_FR = 2;
    public static final int BIT_HAS_WIKI_ABSTRACT_ES = 3;
    public static final int BIT_HAS_WIKI_ABSTRACT_IT = 4;
    public static final int BIT_HAS_WIKI_ARTICLE_EN = 5;
    public static final int BIT_HAS_WIKI_ARTICLE_DE = 6;
    public static final int BIT_HAS_WIKI_ARTICLE_FR = 7;
    public static final int BIT_HAS_WIKI_ARTICLE_ES = 8;
    public static final int BIT_HAS_WIKI_ARTICLE_IT = 9;
    public static final int BIT_HAS_SCORE = 10;
    public static final int BIT_HAS_TWITTER = 11;
    public static final int BIT_HAS_FACEBOOK = 12;
    public static final int BIT_HAS_OPENING_HOURS = 13;
    public static final int BIT_HAS_ADDRESS = 14;
    public static final int BIT_HAS_HOUSENUMBERS = 15;
    public static final int BIT_HAS_CITY = 16;
    public static final int BIT_HAS_STATE = 17;
    public static final int BIT_HAS_ZIP = 18;
    public static final int BIT_HAS_COUNTRY_CODE = 19;
    public static final int BIT_HAS_PHONE = 20;
    public static final int BIT_HAS_URL = 21;
    public static final int BIT_HAS_PRICE_LEVEL = 22;
    public static final int BIT_HAS_BOOKINGCOM = 23;
    public static final int BIT_HAS_GYG = 24;
    public static final int BIT_HAS_FEATURE_TAKES_RESERVATION = 25;
    public static final int BIT_HAS_FEATURE_TAKES_CREDIT_CARDS = 26;
    public static final int BIT_HAS_FEATURE_HAS_OUTDOOR_SEATING = 27;
    public static final int BIT_HAS_FEATURE_HAS_PARKING = 28;
    public static final int BIT_HAS_FEATURE_HAS_STREET_PARKING = 29;
    public static final int BIT_HAS_FEATURE_HAS_VALET_PARKING = 30;
    public static final int BIT_HAS_FEATURE_HAS_WIFI = 31;
    public static final int BIT_HAS_FEATURE_HAS_MUSIC = 32;
    public static final int BIT_HAS_FEATURE_HAS_COATCHECK = 33;
    public static final int BIT_HAS_FEATURE_HAS_RESTROOM = 34;
    public static final int BIT_HAS_FEATURE_IS_WHEELCHAIR_ACCESSIBLE = 35;
    public static final int BIT_HAS_PHRASES = 36;
    public static final int BIT_HAS_WIKI_SCORE = 37;
    public static final int BIT_HAS_FEATURE_HAS_EXTRA_WIFI_INFO = 38;
    public static final int BIT_HAS_CATEGORY = 39;
    public static final int BIT_HAS_LOCAL_NAME = 40;
    
    public static final int PRICE_LEVEL_UNKNOWN = 0;
    public static final int PRICE_LEVEL_CHEAP = 1;
    public static final int PRICE_LEVEL_MODERATE = 2;
    public static final int PRICE_LEVEL_EXPENSIVE = 3;
    public static final int PRICE_LEVEL_VERYEXPENSIVE = 4;
    
    public static final int WIFI_AVAILABILITY_NOT_AVAILABLE = 0;
    public static final int WIFI_AVAILABILITY_AVAILABLE = 1;
    public static final int WIFI_AVAILABILITY_PAID = 2;
    public static final int WIFI_AVAILABILITY_FREE_AND_PAID = 3;
    public static final int WIFI_AVAILABILITY_FREE = 4;

    private Type type;
    private String name;
    private GeoPoint location;
    private Integer modelVersion;
    private PlaceLoadingState loadingState;
    /**
     * Stays -1 until setDistance is called; the distance getters also use -1 when no reference
     * point is given.
     */
    private double distance = -1;
    /**
     * Cached result of getContainingDownloadedMap; a null value means "not looked up yet or
     * nothing found", so the search runs again on the next call.
     */
    private DownloadedMap map = null;

    /**
     * Lazily computed per UI language by the localized getters below; resetLazyLoadedFields sets
     * these to null so they are recomputed from fresh data.
     */
    private String localizedName = null;
    private String localizedWikiAbstract = null;
    private String localizedOnlineWikiArticlePathName = null;
    private String localizedOfflineWikiArticleFileName = null;
    
    /**
     * Cached by getPrimaryCategory and cleared together with the localized values.
     */
    private Category primaryCategory = null;

    /**
     * Shared basic constructor for usage in the respective Creators of the children.
     */
    protected Place(Parcel in, Type type) {
        // Reads fields in exactly the order writeToParcel writes them after the leading type code.
        // That code is not read here; the caller reads it and passes the matching Type in.
        super(in);
        this.type = type;
        this.name = ParcelHelper.readStringFromParcel(in);
        this.location = (GeoPoint) ParcelHelper.readParcelableFromParcel(in, GeoPoint.class.getClassLoader());
        this.modelVersion = ParcelHelper.readIntFromParcel(in);
        this.loadingState = PlaceLoadingState.fromOrdinal(in.readInt());
    }
    
    /**
     * Minimal constructor for a free-standing basic place.
     * 
     * @param type the place's type (i.e. a member of the {@link Type} enumeration class).
     * @param name the place's human-readable name.
     * @param lat the place's latitude.
     * @param lng the place's longitude.
     * @param modelVersion the place model's version.
     * @param loadingState whether its other field values have been loaded, or are still unknown; see {@link PlaceLoadingState}
     *        for details).
     */
    protected Place(Type type, String name, double lat, double lng, Integer modelVersion, PlaceLoadingState loadingState) {
        // No Parcel here, so the superclass receives null.
        super(null);
        this.type = type;
        this.name = name;
        this.location = new GeoPoint(lat, lng);
        this.modelVersion = modelVersion;
        this.loadingState = loadingState;
    }
    
    /**
     * Copies only the base fields into a new HubPlace. Latitude and longitude become null when
     * there is no location, and the location description comes from the overridable getter, which
     * is null in this class.
     */
    public HubPlace toHubPlace() {
        HubPlace hubPlace = new HubPlace();
        hubPlace.setType(type);
        hubPlace.setName(name);
        hubPlace.setLat(location != null ? location.getLatitude() : null);
        hubPlace.setLng(location != null ? location.getLongitude() : null);
        hubPlace.setModelVersion(modelVersion);
        hubPlace.setLocationDescription(getLocationDescription());
        return hubPlace;
    }
    
    /**
     * Loads data from an online Algolia place.
     * 
     * @param p the source place
     * @param overwriteEveryBitOfInformation ignored by this implementation.
     */
    void loadFrom(OnlineAlgoliaPlace p, boolean overwriteEveryBitOfInformation) {
        // Cleared first so that cached localized values, derived from the old name and data, do
        // not outlive the update.
        resetLazyLoadedFields();
        
        int t = p.getModelVersion();
        // The source wins on every field when this place has no version yet or an older one.
        // Otherwise it only fills fields that are still null. For example, a local version of 3
        // and a source version of 5 overwrite name and location; versions 5 and 3 leave a non-null
        // name untouched.
        boolean shouldBeUpgraded = modelVersion == null || modelVersion < t;
        if (shouldBeUpgraded || name == null) this.name = p.getName();
        // The source coordinates are always wrapped in a fresh GeoPoint instead of sharing an
        // object with the source.
        if (shouldBeUpgraded || location == null) this.location = new GeoPoint(p.getGeoLoc().getLat(), p.getGeoLoc().getLng());
        if (shouldBeUpgraded || modelVersion == null) this.modelVersion = t;
    }
    
    /**
     * Loads data from an offline indexable place.
     * 
     * @param p the source place
     * @param overwriteEveryBitOfInformation ignored by this implementation.
     */
    void loadFrom(PlaceIndexable p, boolean overwriteEveryBitOfInformation) {
        resetLazyLoadedFields();
        
        // The offline entry's class version serves as its model version in the same comparison
        // used for online places.
        int t = p.classVersion();
        boolean shouldBeUpgraded = modelVersion == null || modelVersion < t;
        if (shouldBeUpgraded || name == null) this.name = p.getName();
        if (shouldBeUpgraded || location == null) this.location = new GeoPoint(p.getLatitude(), p.getLongitude());
        if (shouldBeUpgraded || modelVersion == null) this.modelVersion = t;
    }

    /**
     * Loads data from a local DB cursor.
     * 
     * @param c the cursor positioned on the place's row.
     * @param withBaseValues indicates whether base (e.g. unique ID) values should be loaded.
     */
    void loadFrom(Cursor c, boolean withBaseValues) {
        resetLazyLoadedFields();
        
        // Base identifiers are loaded through Persistable only when requested, so a caller can
        // refresh the place fields without touching its identity.
        if (withBaseValues) super.loadFromCursor(c, 0, 64, 65, -1);
        // columns: 5 = model version, 6 = name, 7 = latitude, 8 = longitude
        Integer t = getInt(c, 5);
        // A null version in the row never triggers an upgrade unless this place has no version
        // either. In that case the row wins, and the model version stays null.
        boolean shouldBeUpgraded = modelVersion == null || (t != null && modelVersion < t);
        if (shouldBeUpgraded || name == null) this.name = c.getString(6);
        if (shouldBeUpgraded || location == null) this.location = new GeoPoint(c.getDouble(7), c.getDouble(8));
        if (shouldBeUpgraded || modelVersion == null) this.modelVersion = t;
    }
    
    /**
     * Loads data from a hub place.
     * 
     * @param p the source place
     * @param overwriteEveryBitOfInformation ignored by this implementation.
     */
    void loadFrom(HubPlace p, boolean overwriteEveryBitOfInformation) {
        resetLazyLoadedFields();
        
        Integer t = p.getModelVersion();
        // Same rule as for database rows: a null hub version only matters when this place has no
        // version yet.
        boolean shouldBeUpgraded = modelVersion == null || (t != null && modelVersion < t);
        if (shouldBeUpgraded || name == null) this.name = p.getName();
        if (shouldBeUpgraded || location == null) this.location = new GeoPoint(p.getLat(), p.getLng());
        if (shouldBeUpgraded || modelVersion == null) this.modelVersion = t;
    }

    /**
     * The setters below reject every call on a place that does not override them. The matching
     * getters return null or false, so callers can check those before writing.
     */
    public void setUserNote(String userNote) {
        throw new RuntimeException("This Place cannot have a userNote. How on earth did you get here?!");
    }
    
    public void setVisited() {
        throw new RuntimeException("This Place cannot have a visited status. How on earth did you get here?!");
    }
    
    public void setVisitDate(Date now) {
        throw new RuntimeException("This Place cannot have a visited status. How on earth did you get here?!");

    }

    public void setMessageId(Long messageId) {
        throw new RuntimeException("This Place cannot have a message id. How on earth did you get here?!");
    }
    
    public void setName(String name) {
        throw new RuntimeException("This Place cannot be edited. How on earth did you get here?!");
    }

    /**
     * Tells whether this place has a value in this field, i.e. whether its data are loaded by full ({@code true} value) or are
     * just dummy ({@code false} value).
     * 
     * @return {@code true} if this place has a value in this field.
     */
    public boolean hasField(int fieldNumber) {
        // Reports that no field is present; with a field map of 0 every bit is clear, so nothing
        // counts as fully loaded here.
        return false;
    }
    
    public long getFieldMap() {
        return 0L;
    }
    
    @Override
    public Long getId() {
        return null;
    }
    
    public Long getUniqueId() {
        return null;
    }
    
    public boolean isPublic() {
        return false;
    }
    
    public boolean isPrivate() {
        return false;
    }

    public boolean hasBooking() {
        return false;
    }

    public boolean isEditable() {
        return false;
    }

    /**
     * Persistence entry points all fail here. isPersistable returns false, so callers can check it
     * first instead of catching these exceptions.
     */
    @Override
    protected void setItemContentUri(Uri contentUri) {
        throw new RuntimeException("This Place cannot be persisted. How on earth did you get here?!");
    }

    public boolean isPersistable() {
        return false;
    }

    @Override
    public Uri getItemContentUri() {
        throw new RuntimeException("This Place cannot be persisted. How on earth did you get here?!");
    }
    
    @Override
    public Uri getContentUri() {
        throw new RuntimeException("This Place cannot be persisted. How on earth did you get here?!");
    }

    @Override
    protected ContentValues toContentValues() {
        throw new RuntimeException("This Place cannot be persisted. How on earth did you get here?!");
    }
    
    @Override
    protected DeletionMode getDeletionMode() {
        throw new RuntimeException("This Place cannot be persisted. How on earth did you get here?!");
    }
    
    @Override
    protected boolean shouldCache() {
        throw new RuntimeException("This Place cannot be persisted. How on earth did you get here?!");
    }

    /**
     * Clears the cached localized name, abstract and offline article file name and the primary
     * category. The next call to their getters recomputes them from the current data and UI
     * language.
     */
    protected void resetLazyLoadedFields() {
        localizedName = null;
        localizedWikiAbstract = null;
        localizedOfflineWikiArticleFileName = null;
        primaryCategory = null;
    }
    
    /**
     * Loading from the search service is a no-op that reports failure (false) in this class; the
     * async variants do nothing.
     */
    public boolean loadFromAlgolia() {
        return false;
    }

    public void loadFromAlgoliaAsync() {
    }
    
    public boolean loadFromAlgolia(boolean withExtras) {
        return false;
    }

    public void loadFromAlgoliaAsync(boolean withExtras) {
    }
    
    public float getSearchRankingScore() {
        return 0;
    }
    
    public float getUserVisibleScore() {
        return 0;
    }
    
    /**
     * Base answers for state held only by saved or user places: not saved, not visited and no user
     * data.
     */
    public boolean loadFromLocalDb(ContentResolver cr) {return false;}
    public boolean isSaved(ContentResolver cr) {return false;}
    public boolean isVisited() {return false;}
    public Date getVisitDate() {return null;}
    public String getUserNote() {return null;}
    public Long getMessageId() {return null;}
    public UserPlace getUserPlace() {return null;}
    public Date getLastModified() {return null;}
    
    public Type getType() { return this.type; }
    public String getName() { return this.name; }
    /**
     * Also clears the cached localized name; without that, getLocalizedName would keep returning a
     * value derived from the old name.
     */
    void internalSetName(String name) {
        this.localizedName = null;
        this.name = name;
    }

    /**
     * Requires a non-null location; unlike toHubPlace, these getters do not check for null.
     */
    public double getLat() {return location.getLatitude();}
    void internalSetLocation(double latitude, double longitude) { this.location = new GeoPoint(latitude, longitude);}
    
    public double getLng() { return location.getLongitude(); }
    
    public Integer getModelVersion() { return this.modelVersion; }
    void internalSetModelVersion(Integer v) { this.modelVersion = v;}
    
    public PlaceLoadingState getLoadingState() {return this.loadingState;}
    /**
     * Changes only the recorded state; loading the data that the state describes is left to the
     * caller.
     */
    void internalSetLoadingState(PlaceLoadingState newState) {this.loadingState = newState;}

    /**
     * From here on, the data getters return null in this class; only the languages de, en, fr, es
     * and it have getters, matching the branches of the localized lookups below.
     */
    public BoundaryHierarchy getBoundaryHierarchy() {return null;}
    public Float getWikiScore() {return null;}
    
    public String getAddress() {return null;}
    public String getHouseNumber() {return null;}
    public String getStreet() {return null;}
    public String getCity() {return null;}
    public String getState() {return null;}
    public String getZip() {return null;}
    public String getCountryCode() {return null;}
    public String getDisplayableAddress() {return null;}
    public String getLocationDescription() {return null;}
    public String getLocationDescriptionGlobal() {return null;}
    
    public Long getHubId() {return null;}
    public boolean checkDataSourceMap(int dataSource) {return false;}
    
    public Long getBookingId() {return null;}
    public List<String> getGygIds() { return null; }
    public String getBookingUrl() {return null;}
    public String getBookingImage() {return null;}
    public Float getBookingRating() {return null;}
    public String getBookingReviewsNumberLabel(Context context) {return null;}
    public String getBookingReviewsScoreLabel(Context context) {return null;}
    public String getBookingPriceLabel(Context context) {return null;}
    public String getGeneralScoreLabel(Context context) {return null;}
    public String getBookingCurrency() {return null;}
    public Float getBookingPriceMin() {return null;}
    public Float getBookingPriceMax() {return null;}
    public Float getBookingReviewsScore() {return null;}
    public Integer getBookingReviewsNumber() {return null;}
    public Long getPrivateAuthorId() {return null;}
    public Integer getPriceLevel() {return null;}
    public Boolean getTakesReservations() {return null;}
    public Boolean getTakesCreditCards() {return null;}
    public Boolean getHasOutdoorSeating() {return null;}
    public Boolean getHasParking() {return null;}
    public Boolean getHasStreetParking() {return null;}
    public Boolean getHasValetParking() {return null;}
    public Boolean getHasWifi() {return null;}
    public Integer getExtraWifiInfo() {return null;}
    public Boolean getHasMusic() {return null;}
    public Boolean getHasCoatcheck() {return null;}
    public Boolean getHasRestroom() {return null;}
    public Boolean getIsWheelchairAccessible() {return null;}
    public String getPhone() {return null;}
    public String getFacebook() {return null;}
    public String getTwitter() {return null;}
    public String getWebsite() {return null;}
    public String getOpeningHours() {return null;}
    public OpeningHours getComplexOpeningHours() {return null;}
    public List<String> getPhrases() {return null;}
    
    public Collection<HubList> getLists(final ContentResolver cr) { return null; }

    public List<String> getOnlineCategoryIds() {return null;}
    
    public String getWikiTitleEn() {return null;}
    public String getWikiTitleDe() {return null;}
    public String getWikiTitleFr() {return null;}
    public String getWikiTitleEs() {return null;}
    public String getWikiTitleIt() {return null;}
    
    public String getNameEn() {return null;}
    public String getNameDe() {return null;}
    public String getNameFr() {return null;}
    public String getNameEs() {return null;}
    public String getNameIt() {return null;}
    
    public String getWikiAbstractEn() {return null;}
    public String getWikiAbstractDe() {return null;}
    public String getWikiAbstractFr() {return null;}
    public String getWikiAbstractEs() {return null;}
    public String getWikiAbstractIt() {return null;}
    
    public String getOnlineWikiArticlePathNameEn() {return null;}
    public String getOnlineWikiArticlePathNameDe() {return null;}
    public String getOnlineWikiArticlePathNameFr() {return null;}
    public String getOnlineWikiArticlePathNameEs() {return null;}
    public String getOnlineWikiArticlePathNameIt() {return null;}
    
    public String getOfflineWikiArticleFileNameEn() {return null;}
    public String getOfflineWikiArticleFileNameDe() {return null;}
    public String getOfflineWikiArticleFileNameFr() {return null;}
    public String getOfflineWikiArticleFileNameEs() {return null;}
    public String getOfflineWikiArticleFileNameIt() {return null;}
    
    public String getLocationDescriptionEn() {return null;}
    public String getLocationDescriptionDe() {return null;}
    public String getLocationDescriptionFr() {return null;}
    public String getLocationDescriptionEs() {return null;}
    public String getLocationDescriptionIt() {return null;}
    
    public String getLocationDescriptionGlobalEn() {return null;}
    public String getLocationDescriptionGlobalDe() {return null;}
    public String getLocationDescriptionGlobalFr() {return null;}
    public String getLocationDescriptionGlobalEs() {return null;}
    public String getLocationDescriptionGlobalIt() {return null;}
    
    /**
     * Searches once and caches the result. Candidate maps must be renderable, and when the place
     * has a unique id, the offline index of that map must contain it; among those, MapManager
     * picks the one closest to this place's location.
     */
    public final DownloadedMap getContainingDownloadedMap() {
        if (map == null) {
        	// Held in a final local so that the anonymous filter can capture it.
        	final Long uniqueId = getUniqueId();
        	map = MapManager.getInstance().getDownloadedMapClosestTo(new MapManager.Filter<DownloadedMap>() {
                @Override
                public boolean accept(DownloadedMap m) {
                    // With a null unique id, every renderable map is accepted and only distance
                    // decides.
                    return m.getStatus().isRenderable() && (uniqueId == null || OfflinePlaceHelper.placeExistsInMap(m.getMapId(), uniqueId));
                }}, location);
        }
        return map;
    }
    
    /**
     * These methods return this place's data values in the current UI language.
     * The name falls back to the default name, then to the localized wiki title.
     * 
     * @return this place's matching values.
     */
    public final String getLocalizedName() {
        // A null result is not cached in a way that stops recomputation: when every source is
        // empty, the value stays null or empty, and null reruns the lookup on the next call.
        if (localizedName == null) {
            String lang = DeviceHelper.getCurrentUILanguageConstant().getUiLang();
            String fallback = null;
            
            // Only de, en, fr, es and it have language-specific sources. Any other UI language
            // leaves both values null, so it goes straight to the default name.
            if (lang.equals("de")) {
                localizedName = getNameDe();
                fallback = getWikiTitleDe();
            } else if (lang.equals("en")) {
                localizedName = getNameEn();
                fallback = getWikiTitleEn();
            } else if (lang.equals("fr")) {
                localizedName = getNameFr();
                fallback = getWikiTitleFr();
            } else if (lang.equals("es")) {
                localizedName = getNameEs();
                fallback = getWikiTitleEs();
            } else if (lang.equals("it")) {
                localizedName = getNameIt();
                fallback = getWikiTitleIt();
            }

            // Falls back in order: language name, default name, language wiki title. For UI
            // language "fr", an empty French name and a default name "X" give "X". If "X" is also
            // empty, the French wiki title is used.
            if (StringHelper.isEmpty(localizedName)) localizedName = getName();
            if (StringHelper.isEmpty(localizedName)) localizedName = fallback;
        }
        
        return localizedName;
    }
    
    /**
     * Returns the abstract for the UI language, or null for languages outside de, en, fr, es and
     * it. A null abstract is looked up again on each call.
     */
    public final String getLocalizedWikiAbstract() {
        if (localizedWikiAbstract == null) {
            String lang = DeviceHelper.getCurrentUILanguageConstant().getUiLang();
    
            if (lang.equals("de")) {
                localizedWikiAbstract = getWikiAbstractDe();
            } else if (lang.equals("en")) {
                localizedWikiAbstract = getWikiAbstractEn();
            } else if (lang.equals("fr")) {
                localizedWikiAbstract = getWikiAbstractFr();
            } else if (lang.equals("es")) {
                localizedWikiAbstract = getWikiAbstractEs();
            } else if (lang.equals("it")) {
                localizedWikiAbstract = getWikiAbstractIt();
            }
        }
        
        return localizedWikiAbstract;
    }
    
    /**
     * True only when getLocalizedOnlineWikiArticlePathName finds a path for the current UI
     * language.
     */
    public boolean hasLocalizedOnlineWiki() {
        return getLocalizedOnlineWikiArticlePathName() != null;
    }
    
    /**
     * Checks whether an unzipped version of the wikiArticle for this place exists.
     */
    public final boolean hasUnzippedLocalizedOfflineWikiArticle() {
        // Each check short-circuits: no localized article name, no containing map, or no localized
        // wiki directory means false, without touching the file system.
        if (!hasLocalizedOfflineWiki()) return false;
        DownloadedMap m = getContainingDownloadedMap();
        
        if (m == null) return false;
        String wikiArticleFileName = getLocalizedOfflineWikiArticleFileName();
        File wikiDirLocalized = m.getWikiDirLocalized();
        return wikiDirLocalized != null && wikiArticleFileName != null && new File(wikiDirLocalized, wikiArticleFileName).exists(); 
    }

    /**
     * Checks whether a compressed version of the wiki article for this place exists.
     */
    public final boolean hasZippedLocalizedOfflineWikiArticle() {
        // Unlike the unzipped check, this one opens the map's localized wiki archive and looks for
        // the entry.
        if (!hasLocalizedOfflineWiki()) return false;
        DownloadedMap m = getContainingDownloadedMap();

        if (m == null) return false;
        File mapWikiFile = m.getWikiFileLocalized();
        if (mapWikiFile == null || !mapWikiFile.exists()) return false;
        
        // The try-with-resources closes the archive on both the found and not-found paths.
        try (ZipFile archive = new ZipFile(mapWikiFile)) {
            // The entry path joins the localized wiki directory name and the article file name;
            // for a directory "d" and a file "a.html", it looks up "d/a.html".
            File fileEntry = new File(m.getWikiDirNameLocalized(), getLocalizedOfflineWikiArticleFileName());
    
            ZipEntry ze = archive.getEntry(fileEntry.getPath());
            return ze != null;
        } catch (IOException e) {Logger.e("Place.hasZippedLocalizedOfflineWikiArticle", e);}
        
        return false;
    }

    /**
     * Picks the online article path for the UI language and caches it; null for languages without
     * a getter, and rechecked on the next call while null.
     */
    public String getLocalizedOnlineWikiArticlePathName() {
        if (localizedOnlineWikiArticlePathName == null) {
            String lang = DeviceHelper.getCurrentUILanguageConstant().getUiLang();
    
            if (lang.equals("de")) {
                localizedOnlineWikiArticlePathName = getOnlineWikiArticlePathNameDe();
            } else if (lang.equals("en")) {
                localizedOnlineWikiArticlePathName = getOnlineWikiArticlePathNameEn();
            } else if (lang.equals("fr")) {
                localizedOnlineWikiArticlePathName = getOnlineWikiArticlePathNameFr();
            } else if (lang.equals("es")) {
                localizedOnlineWikiArticlePathName = getOnlineWikiArticlePathNameEs();
            } else if (lang.equals("it")) {
                localizedOnlineWikiArticlePathName = getOnlineWikiArticlePathNameIt();
            }
        }
        
        return localizedOnlineWikiArticlePathName;
    }
    
    /**
     * True only when an offline article file name exists for the current UI language; the file
     * itself may still be missing.
     */
    public boolean hasLocalizedOfflineWiki() {
        return getLocalizedOfflineWikiArticleFileName() != null;
    }
    
    /**
     * Same language lookup and caching as the online path name; resetLazyLoadedFields clears this
     * cache.
     */
    public String getLocalizedOfflineWikiArticleFileName() {
        if (localizedOfflineWikiArticleFileName == null) {
            String lang = DeviceHelper.getCurrentUILanguageConstant().getUiLang();
    
            if (lang.equals("de")) {
                localizedOfflineWikiArticleFileName = getOfflineWikiArticleFileNameDe();
            } else if (lang.equals("en")) {
                localizedOfflineWikiArticleFileName = getOfflineWikiArticleFileNameEn();
            } else if (lang.equals("fr")) {
                localizedOfflineWikiArticleFileName = getOfflineWikiArticleFileNameFr();
            } else if (lang.equals("es")) {
                localizedOfflineWikiArticleFileName = getOfflineWikiArticleFileNameEs();
            } else if (lang.equals("it")) {
                localizedOfflineWikiArticleFileName = getOfflineWikiArticleFileNameIt();
            }
        }
        
        return localizedOfflineWikiArticleFileName;
    }
    
    public String getLocalizedLocationDescription() {
        return null;
    }
    
    public String getLocalizedLocationDescriptionGlobal() {
        return null;
    }
    
    /**
     * Uses the first entry of getCategories. When that list is null or empty, it uses a fixed
     * category id from OnlineCategorySingleton. The result is cached until resetLazyLoadedFields
     * runs.
     */
    public final Category getPrimaryCategory() {
        if (primaryCategory == null) {
            List<Category> categories = getCategories();
            
            if (categories != null && !categories.isEmpty()) {
                this.primaryCategory = categories.get(0);
            } else {
                this.primaryCategory = OnlineCategorySingleton.getInstance().getCategory("5755742b7d49db45f067_ulm");
            }
        }
        
        return primaryCategory;
    }
    
    public List<Category> getCategories() {return null;}
    
    public String getDisplayCategoryName() {
        // Relies on getPrimaryCategory returning a non-null category, which holds when the list or
        // the singleton provides one.
        return getPrimaryCategory().getLocalizedName();
    }
    
    public String getDisplayPluralCategoryName() {
        return getPrimaryCategory().getLocalizedPluralName();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public double getDistance() {return this.distance;}
    
    public double getDistance(GeoPoint l) {
        // Returns -1 for a missing reference point, matching the "not set" value of the distance
        // field. Otherwise it returns meters from this place's location, which must be non-null.
        return l == null ? -1 : location.distanceToMeters(l);
    }
    
    public double getDistance(Location l) {
        // Converts the Android Location to a GeoPoint and delegates, so both overloads share the
        // null rule.
        return l == null ? -1 : getDistance(new GeoPoint(l));
    }
    
    public void setDistance(double d) {this.distance = d;}
    /**
     * Passing null stores -1, marking the distance as unknown again.
     */
    public void setDistance(GeoPoint l) {this.distance = getDistance(l);}
    
    /**
     * Returns this place's position, regardless of the current loading state.
     * 
     * @return this place's position.
     */
    public GeoPoint getLocation() { return location; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The type code goes first, before the superclass data, so a reader can choose the
        // subclass and hand the Type to the Parcel constructor, which then reads the remaining
        // fields in this order.
        out.writeInt(this.type.getType());

        super.writeToParcel(out);
        
        ParcelHelper.writeStringToParcel(out, this.name);
        ParcelHelper.writeParcelableToParcel(out, this.location, flags);
        ParcelHelper.writeIntToParcel(out, this.modelVersion);
        
        // Requires a non-null loading state, because its code is written as a plain int without a
        // null marker.
        out.writeInt(this.loadingState.getType());
    }

    @Override
    public String toString() {
        // Uses the localized name, which may compute and cache it, and the coordinates, which
        // require a non-null location.
        return getClass().getSimpleName() + " (uniqueId=" + getUniqueId()
                + ", name='" + getLocalizedName() + "', location=(" + getLat() + "," + getLng() + ")";
    }
}
