/*
 * Holds the parameters of one place search as a mutable value object that can be copied, paged and
 * passed between Android components as a Parcelable. Setters return this, so a query can be built
 * in one chained expression. getFinalQueryString decides which text is searched, choosing between
 * the override, a per-language variant and the base query. addResultFilter stacks result filters
 * into an AND chain, and the chain travels with the query through the parcel. The private Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, because parcel
 * values are read back by position.
 */
package com.elbedor.android.lib.common.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ElbedorSearchQuery implements Parcelable {

    public enum SearchContext {
        SEARCH, TOP_PLACES, TAP_ON_MAP, NEARBY_ACCOMMODATION, PRIVATE_PLACE_SAVING_SUGGESTIONS
    }

    public enum SearchLanguage {
        EN, DE, FR, ES, IT;

        /**
         * Maps a lowercase two-letter code to its constant. Any other text, including uppercase
         * codes, yields null, and a null argument throws NullPointerException because switching on
         * a null String does.
         */
        public static SearchLanguage fromString(String text) {
            switch (text) {
                case "de": return DE;
                case "en": return EN;
                case "es": return ES;
                case "fr": return FR;
                case "it": return IT;
                default: return null;
            }
        }
    }

    public enum SearchStrategy {
        PREFER_ONLINE_UNTIL_TIMEOUT, FIRST_COME_FIRST_SERVE
    }

    public enum SearchType {
        SEARCH_TYPE_DISTANCE, SEARCH_TYPE_REGION, SEARCH_TYPE_WORLDWIDE
    }

    /**
     * Extends Parcelable so a filter can be written into the query's parcel and rebuilt on the
     * other side.
     */
    public interface ResultFilter extends Parcelable {

        boolean accept(Place place);
    }

    private SearchContext context;

    private String query;

    /**
     * Final, so only its contents ever change; setLocalizedQueries and the parcel code fill or
     * clear this map rather than replacing it.
     */
    private final Map<SearchLanguage, String> localizedQueries;

    /**
     * When non-null, getFinalQueryString returns this ahead of both the localized and the base
     * query.
     */
    private String overrideSearchQuery;

    private List<String> categoryIdsToInclude;

    private Integer hitsPerPage;

    /**
     * Starts at 0. getQueryForNextPage adds 1 to it, treating null as 0.
     */
    private Integer pageOffset;

    private Integer maxHitsToRetrieve;

    private GeoPoint location;

    private Integer radius;

    private Integer precision;

    private SearchType searchType;

    private SearchStrategy searchStrategy;

    private BoundingBox visibleMapBounds;

    private Long preferOnlineTimeLimit;

    private boolean restrictSearchToNames;

    private boolean doCategoryAutoDetection;

    private boolean attemptAddressSearch;

    /**
     * Three states: null lets shouldDoDestinationSearch decide from searchType, while true or
     * false overrides that decision.
     */
    private Boolean forceDestinationSearch;

    private Integer mapId;

    /**
     * Either a single filter or a CombinedAndResultFilter chain built by addResultFilter; null
     * means no filtering.
     */
    private ResultFilter resultFilter;

    /**
     * Sets the defaults: first page, at most 1000 hits, online preferred until a time limit,
     * category auto-detection on and address search off. In guide builds the bundled map is looked
     * up through the MapManager singleton, and only a non-null result installs a filter that
     * limits results to that map's coverage.
     */
    public ElbedorSearchQuery(SearchContext searchContext) {
        this.context = searchContext;

        localizedQueries = new HashMap<>();

        pageOffset = 0;

        maxHitsToRetrieve = 1000;

        searchStrategy = SearchStrategy.PREFER_ONLINE_UNTIL_TIMEOUT;

        doCategoryAutoDetection = true;

        attemptAddressSearch = false;

        if (ElbedorBuildConfig.isGuideApp()) {
            AvailableMap bundledMap = MapManager.getInstance().getAvailableMap(ElbedorBuildConfig.getGuideBundledMapId());
            if (bundledMap != null) {
                resultFilter = new MapContainmentSearchResultFilter(bundledMap);
            }
        }
    }

    public ElbedorSearchQuery(SearchContext searchContext, String query) {
        this(searchContext);

        this.query = query;
    }

    /**
     * Copies every field. The localized map and the category list get fresh containers, so edits
     * to the copy's collections do not reach the original. Location, bounds and resultFilter are
     * shared by reference.
     */
    public ElbedorSearchQuery(ElbedorSearchQuery other) {
        this.context = other.context;

        this.query = other.query;

        this.localizedQueries = new HashMap<>(other.localizedQueries);

        this.overrideSearchQuery = other.overrideSearchQuery;

        // A null list stays null in the copy rather than becoming empty.
        if (other.categoryIdsToInclude != null) {
            this.categoryIdsToInclude = new ArrayList<>(other.categoryIdsToInclude.size());
            this.categoryIdsToInclude.addAll(other.categoryIdsToInclude);
        }

        this.hitsPerPage = other.hitsPerPage;

        this.pageOffset = other.pageOffset;

        this.maxHitsToRetrieve = other.maxHitsToRetrieve;

        this.location = other.location;

        this.radius = other.radius;

        this.precision = other.precision;

        this.searchType = other.searchType;

        this.searchStrategy = other.searchStrategy;

        this.visibleMapBounds = other.visibleMapBounds;

        this.preferOnlineTimeLimit = other.preferOnlineTimeLimit;

        this.restrictSearchToNames = other.restrictSearchToNames;

        this.doCategoryAutoDetection = other.doCategoryAutoDetection;

        this.attemptAddressSearch = other.attemptAddressSearch;

        this.forceDestinationSearch = other.forceDestinationSearch;

        this.mapId = other.mapId;

        this.resultFilter = other.resultFilter;
    }

    /**
     * Reads fields in the same order writeToParcel writes them, so any new field must go at the
     * same position in both methods. This constructor does not run the public constructor's
     * defaults, so every field gets only what the parcel holds.
     */
    private ElbedorSearchQuery(Parcel in) {
        context = (SearchContext) ParcelHelper.readSerializableFromParcel(in);

        query = ParcelHelper.readStringFromParcel(in);

        localizedQueries = new HashMap<>();
        // Reads one string slot per SearchLanguage constant in declaration order, so adding or
        // reordering constants changes the layout. A null slot means that language had no text,
        // and no entry is made for it.
        for (SearchLanguage searchLanguage : SearchLanguage.values()) {
            String serializedQuery = ParcelHelper.readStringFromParcel(in);
            if (serializedQuery != null) {
                localizedQueries.put(searchLanguage, serializedQuery);
            }
        }

        overrideSearchQuery = ParcelHelper.readStringFromParcel(in);

        categoryIdsToInclude = ParcelHelper.readSerializableListFromParcel(in, String.class.getClassLoader());

        hitsPerPage = ParcelHelper.readIntFromParcel(in);

        pageOffset = ParcelHelper.readIntFromParcel(in);

        maxHitsToRetrieve = ParcelHelper.readIntFromParcel(in);

        location = (GeoPoint) ParcelHelper.readParcelableFromParcel(in, GeoPoint.class.getClassLoader());

        radius = ParcelHelper.readIntFromParcel(in);

        precision = ParcelHelper.readIntFromParcel(in);

        searchType = (SearchType) ParcelHelper.readSerializableFromParcel(in);

        // searchStrategy is assigned only when a value was written. Otherwise it stays null, since
        // no default was set in this constructor.
        SearchStrategy serializedSearchStrategy = (SearchStrategy) ParcelHelper.readSerializableFromParcel(in);
        if (serializedSearchStrategy != null) {
            searchStrategy = serializedSearchStrategy;
        }

        visibleMapBounds = (BoundingBox) ParcelHelper.readParcelableFromParcel(in, BoundingBox.class.getClassLoader());

        preferOnlineTimeLimit = ParcelHelper.readLongFromParcel(in);

        // Each plain boolean occupies one byte, 1 for true, matching the bytes writeToParcel
        // emits.
        restrictSearchToNames = in.readByte() == 1;

        doCategoryAutoDetection = in.readByte() == 1;

        attemptAddressSearch = in.readByte() == 1;

        forceDestinationSearch = ParcelHelper.readBooleanFromParcel(in);

        mapId = ParcelHelper.readIntFromParcel(in);

        resultFilter = (ResultFilter) ParcelHelper.readParcelableFromParcel(in, ResultFilter.class.getClassLoader());
    }

    /**
     * Returns a copy with pageOffset one higher and leaves this query unchanged. For example,
     * offset 2 gives a copy at 3, and a null offset gives 1.
     */
    public ElbedorSearchQuery getQueryForNextPage() {
        ElbedorSearchQuery newQuery = new ElbedorSearchQuery(this);
        return newQuery.setPageOffset((pageOffset != null ? pageOffset : 0) + 1);
    }

//GETTER & SETTER---------------------------------------------------------------------------------

    /*
     * Context
     */
    public SearchContext getContext() {
        return context;
    }

    /*
     * Query
     */
    public String getQuery() {
        return query;
    }

    public ElbedorSearchQuery setQuery(String query) {
        this.query = query;
        return this;
    }

    public String getLocalizedQuery(SearchLanguage searchLanguage) {
        return localizedQueries.get(searchLanguage);
    }

    public ElbedorSearchQuery setLocalizedQuery(SearchLanguage searchLanguage, String query) {
        localizedQueries.put(searchLanguage, query);
        return this;
    }

    public Map<SearchLanguage, String> getLocalizedQueries() {
        return localizedQueries;
    }

    /**
     * Merges rather than replaces: entries in the argument overwrite the same languages, and other
     * languages keep their text. Only a null argument clears the map, and the argument map itself
     * is not retained.
     */
    public ElbedorSearchQuery setLocalizedQueries(Map<SearchLanguage, String> localizedQueries) {
        if (localizedQueries == null) {
            this.localizedQueries.clear();
        } else {
            for (Map.Entry<SearchLanguage, String> localizedQuery : localizedQueries.entrySet()) {
                setLocalizedQuery(localizedQuery.getKey(), localizedQuery.getValue());
            }
        }
        return this;
    }

    /**
     * Picks the override if set, otherwise the localized text for the language code if one exists,
     * otherwise the base query. For example, with query "castle", German text "Burg" and no
     * override, "de" gives "Burg". "pt" maps to no constant, the lookup finds nothing and the
     * result is "castle".
     */
    public String getFinalQueryString(String language) {
        if (overrideSearchQuery != null) {
            return overrideSearchQuery;
        }

        String localizedQuery = null;
        if (language != null) {
            localizedQuery = localizedQueries.get(SearchLanguage.fromString(language));
        }
        return localizedQuery != null ? localizedQuery : query;
    }

    public String getOverrideSearchQuery() {
        return overrideSearchQuery;
    }

    public ElbedorSearchQuery setOverrideSearchQuery(String overrideSearchQuery) {
        this.overrideSearchQuery = overrideSearchQuery;
        return this;
    }

    /*
     * Categories to include
     */
    public List<String> getCategoryIdsToInclude() {
        return categoryIdsToInclude;
    }

    /**
     * Keeps the given list object itself, so a later addCategoryIdsToInclude appends into the
     * caller's list.
     */
    public ElbedorSearchQuery setCategoryIdsToInclude(List<String> categoryIdsToInclude) {
        this.categoryIdsToInclude = categoryIdsToInclude;
        return this;
    }

    /**
     * Creates the list on first use and appends in argument order; duplicates are kept.
     */
    public ElbedorSearchQuery addCategoryIdsToInclude(String... categoryIds) {
        if (categoryIdsToInclude == null) {
            categoryIdsToInclude = new ArrayList<>(categoryIds.length);
        }
        categoryIdsToInclude.addAll(Arrays.asList(categoryIds));
        return this;
    }

    /*
     * Hiting Places per page
     */
    public Integer getHitsPerPage() {
        return hitsPerPage;
    }

    public ElbedorSearchQuery setHitsPerPage(Integer hitsPerPage) {
        this.hitsPerPage = hitsPerPage;
        return this;
    }

    /*
     * Offset
     */
    public Integer getPageOffset() {
        return pageOffset;
    }

    public ElbedorSearchQuery setPageOffset(Integer pageOffset) {
        this.pageOffset = pageOffset;
        return this;
    }

    /*
     * Maximum of all Hitting places to retrieve
     */
    public Integer getMaxHitsToRetrieve() {
        return maxHitsToRetrieve;
    }

    public ElbedorSearchQuery setMaxHitsToRetrieve(Integer maxHitsToRetrieve) {
        this.maxHitsToRetrieve = maxHitsToRetrieve;
        return this;
    }

    /*
     * Location
     */
    public GeoPoint getLocation() {
        return location;
    }

    public ElbedorSearchQuery setLocation(GeoPoint location) {
        this.location = location;
        return this;
    }

    /*
     * Radius
     */
    public Integer getRadius() {
        return radius;
    }

    public ElbedorSearchQuery setRadius(Integer radius) {
        this.radius = radius;
        return this;
    }

    /**
     * Precision
     */
    public Integer getPrecision() {
        return precision;
    }

    public ElbedorSearchQuery setPrecision(Integer precision) {
        this.precision = precision;
        return this;
    }

    /*
     * Search Type
     */
    public SearchType getSearchType() {
        return searchType;
    }

    public ElbedorSearchQuery setSearchType(SearchType searchType) {
        this.searchType = searchType;
        return this;
    }

    /*
     * Search Strategy
     */
    public SearchStrategy getSearchStrategy() {
        return searchStrategy;
    }

    public ElbedorSearchQuery setSearchStrategy(SearchStrategy searchStrategy) {
        this.searchStrategy = searchStrategy;
        return this;
    }

    /*
     * Visible map bounds
     */
    public BoundingBox getVisibleMapBounds() {
        return visibleMapBounds;
    }

    public ElbedorSearchQuery setVisibleMapBounds(BoundingBox visibleMapBounds) {
        this.visibleMapBounds = visibleMapBounds;
        return this;
    }

    /*
     * Prefer online search time limit.
     */
    public Long getPreferOnlineTimeLimit() {
        return preferOnlineTimeLimit;
    }

    public ElbedorSearchQuery setPreferOnlineTimeLimit(Long preferOnlineTimeLimit) {
        this.preferOnlineTimeLimit = preferOnlineTimeLimit;
        return this;
    }

    /*
     * Restrict search to names.
     */
    public boolean isRestrictSearchToNames() {
        return restrictSearchToNames;
    }

    public ElbedorSearchQuery setRestrictSearchToNames(boolean restrictSearchToNames) {
        this.restrictSearchToNames = restrictSearchToNames;
        return this;
    }

    public boolean isDoCategoryAutoDetection() {
        return doCategoryAutoDetection;
    }

    /*
     * Enables/disables category auto detection for this search
     */
    public ElbedorSearchQuery setDoCategoryAutoDetection(boolean doCategoryAutoDetection) {
        this.doCategoryAutoDetection = doCategoryAutoDetection;
        return this;
    }

    /**
     * An explicit forceDestinationSearch wins. Otherwise any search type other than distance
     * counts as a destination search, and so does a null type.
     */
    public boolean shouldDoDestinationSearch() {
        if (forceDestinationSearch != null) {
            return forceDestinationSearch;
        } else {
            return searchType != SearchType.SEARCH_TYPE_DISTANCE;
        }
    }

    public Boolean getForceDestinationSearch() {
        return forceDestinationSearch;
    }

    public boolean shouldAttemptAddressSearch() {
        return attemptAddressSearch;
    }

    /*
     * Enables/disables address search for this search
     */
    public ElbedorSearchQuery setAttemptAddressSearch(boolean attemptAddressSearch) {
        this.attemptAddressSearch = attemptAddressSearch;
        return this;
    }

    public ElbedorSearchQuery setForceDestinationSearch(Boolean forceDestinationSearch) {
        this.forceDestinationSearch = forceDestinationSearch;
        return this;
    }

    public Integer getMapId() {
        return mapId;
    }

    public ElbedorSearchQuery setMapId(Integer mapId) {
        this.mapId = mapId;
        return this;
    }

    public ResultFilter getResultFilter() {
        return resultFilter;
    }

    /**
     * The first filter is stored as is. Each later non-null filter wraps the current one in an AND
     * pair, so f1, f2 and f3 give ((f1 AND f2) AND f3). A null argument is ignored. In guide
     * builds, f1 may already be the map containment filter set by the constructor.
     */
    public ElbedorSearchQuery addResultFilter(ResultFilter resultFilter) {
        if (this.resultFilter == null) {
            this.resultFilter = resultFilter;
        } else if (resultFilter != null) {
            this.resultFilter = new CombinedAndResultFilter(this.resultFilter, resultFilter);
        }
        return this;
    }

//PARCELABLE--------------------------------------------------------------------------------------

    public static final Creator<ElbedorSearchQuery> CREATOR = new Creator<ElbedorSearchQuery>() {
        @Override
        public ElbedorSearchQuery createFromParcel(Parcel in) {
            return new ElbedorSearchQuery(in);
        }

        @Override
        public ElbedorSearchQuery[] newArray(int size) {
            return new ElbedorSearchQuery[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nullable values go through ParcelHelper, while the three plain booleans are written as
     * single bytes. The order here is the layout the Parcel constructor expects.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelHelper.writeSerializableToParcel(dest, context);

        ParcelHelper.writeStringToParcel(dest, query);

        // Writes one slot per language in enum order, null included, so the reader can always
        // consume a fixed number of slots.
        for (SearchLanguage searchLanguage : SearchLanguage.values()) {
            ParcelHelper.writeStringToParcel(dest, localizedQueries.get(searchLanguage));
        }

        ParcelHelper.writeStringToParcel(dest, overrideSearchQuery);

        ParcelHelper.writeSerializableListToParcel(dest, categoryIdsToInclude);

        ParcelHelper.writeIntToParcel(dest, hitsPerPage);

        ParcelHelper.writeIntToParcel(dest, pageOffset);

        ParcelHelper.writeIntToParcel(dest, maxHitsToRetrieve);

        ParcelHelper.writeParcelableToParcel(dest, location, flags);

        ParcelHelper.writeIntToParcel(dest, radius);

        ParcelHelper.writeIntToParcel(dest, precision);

        ParcelHelper.writeSerializableToParcel(dest, searchType);

        ParcelHelper.writeSerializableToParcel(dest, searchStrategy);

        ParcelHelper.writeParcelableToParcel(dest, visibleMapBounds, flags);

        ParcelHelper.writeLongToParcel(dest, preferOnlineTimeLimit);

        dest.writeByte((byte) (restrictSearchToNames ? 1 : 0));

        dest.writeByte((byte) (doCategoryAutoDetection ? 1 : 0));

        dest.writeByte((byte) (attemptAddressSearch ? 1 : 0));

        ParcelHelper.writeBooleanToParcel(dest, forceDestinationSearch);

        ParcelHelper.writeIntToParcel(dest, mapId);

        ParcelHelper.writeParcelableToParcel(dest, resultFilter, flags);
    }

//END OF PARCELABLE-------------------------------------------------------------------------------

    private static class MapContainmentSearchResultFilter implements ResultFilter {

        public static final Creator<MapContainmentSearchResultFilter> CREATOR = new Creator<MapContainmentSearchResultFilter>() {
            @Override
            public MapContainmentSearchResultFilter createFromParcel(Parcel in) {
                return new MapContainmentSearchResultFilter(in);
            }

            @Override
            public MapContainmentSearchResultFilter[] newArray(int size) {
                return new MapContainmentSearchResultFilter[size];
            }
        };

        /**
         * The map whose coverage decides acceptance; only its id crosses the parcel.
         */
        private final AvailableMap map;

        private MapContainmentSearchResultFilter(AvailableMap map) {
            this.map = map;
        }

        /**
         * Resolves the id through the receiving side's MapManager, so the filter holds whatever
         * AvailableMap that lookup returns there.
         */
        private MapContainmentSearchResultFilter(Parcel in) {
            this.map = MapManager.getInstance().getAvailableMap(in.readInt());
        }

        @Override
        public boolean accept(Place place) {
            // A null place is accepted; otherwise the place's location must be covered by the map.
            return place == null || map.covers(place.getLocation());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes only the map id, matching the single int read by the Parcel constructor.
            dest.writeInt(map.getMapId());
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    private static class CombinedAndResultFilter implements ResultFilter {

        public static final Creator<CombinedAndResultFilter> CREATOR = new Creator<CombinedAndResultFilter>() {
            @Override
            public CombinedAndResultFilter createFromParcel(Parcel in) {
                return new CombinedAndResultFilter(in);
            }

            @Override
            public CombinedAndResultFilter[] newArray(int size) {
                return new CombinedAndResultFilter[size];
            }
        };

        /**
         * Either operand may itself be a combined filter, which is how addResultFilter builds
         * chains longer than two.
         */
        private final ResultFilter first;

        private final ResultFilter second;

        private CombinedAndResultFilter(ResultFilter first, ResultFilter second) {
            this.first = first;
            this.second = second;
        }

        private CombinedAndResultFilter(Parcel in) {
            // readParcelable relies on the class name that writeParcelable stores with each filter
            // to pick the right CREATOR. first is read before second, mirroring writeToParcel.
            this.first = in.readParcelable(ResultFilter.class.getClassLoader());
            this.second = in.readParcelable(ResultFilter.class.getClassLoader());
        }

        @Override
        public boolean accept(Place place) {
            // Short-circuits: second is not consulted for places that first rejects.
            return first.accept(place) && second.accept(place);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(first, flags);
            dest.writeParcelable(second, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
