/*
 * Runs a place search against the search index of a downloaded offline map and stores the matching
 * places on the inherited search state. call() checks the query, works out the map id (from the
 * query, or from the first renderable downloaded map at the query location or the centre of the
 * visible bounds), and opens that map's index and language through OfflineAlgoliaManager. It then
 * builds an index query, runs either a single search or a batch with an extra destination query,
 * turns the hits into Place objects, and removes duplicates by unique id. The index, language and
 * map id are cached on the instance so later pages can reuse them, and each asynchronous index
 * call is polled so cancellation is checked while waiting.
 */
package com.elbedor.android.lib.common.search.callables;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import bolts.CancellationToken;

import com.algolia.search.Hit;
import com.algolia.search.Index;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.GeographyHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.search.OfflineAlgoliaManager;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.common.search.exceptions.EmptySearchResultException;
import com.elbedor.android.lib.common.search.exceptions.NoOfflineMapException;
import com.elbedor.android.lib.common.search.offline.OfflineAlgoliaBatchSearchFuture;
import com.elbedor.android.lib.common.search.offline.OfflineAlgoliaSearchFuture;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.Country;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.poi.entities.offlinealgolia.PlaceIndexable;
import com.elbedor.android.lib.poi.online.OnlineCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfflineSearchCallable extends SearchCallable {
    /**
     * Shared marker object handed to doCategoryAutoDetection as the context for category
     * detection, so every instance passes the same object.
     */
    private final static Object SEARCH_CONTEXT_FOR_CATEGORY_SEARCH = new Object();
    /**
     * Opened lazily in call() from the pair returned by OfflineAlgoliaManager; its second element
     * becomes algoliaIndexLanguage.
     */
    private Index<PlaceIndexable> algoliaIndex = null;
    private String algoliaIndexLanguage = null;
    /**
     * Resolved inside call() and not passed on to the next-page callable, so a fresh callable
     * starts with null here.
     */
    private Integer mapId = null;
    private static final int DEFAULT_HITS_PER_PAGE = 50;

    @Override
    public boolean isOnlineSearch() {
        return false;
    }

    /**
     * Falls back to 50 when the query leaves hits per page unset.
     */
    public int getPageSize() {
        Integer i = query.getHitsPerPage();
        return i != null ? i : DEFAULT_HITS_PER_PAGE;
    }

    /**
     * Upper bound applied in getAlgoliaQuery: a query asking for 80 hits per page is sent to the
     * index with 50.
     */
    public int getMaxPageSize() {
        return 50;
    }


    /*FOR PARCELABLE IMPLEMENTATION*/
    private OfflineSearchCallable(Parcel in) {
        super(in);
    }

    public OfflineSearchCallable(ElbedorSearchQuery query, ContentResolver cr, CancellationToken ct) {
        super(query, cr, ct);
    }


    /**
     * Used for following pages so the already opened index and its language carry over instead of
     * being looked up again.
     */
    private OfflineSearchCallable(Index<PlaceIndexable> algoliaIndex, String indexLanguage, ElbedorSearchQuery query, ContentResolver cr, CancellationToken ct) {
        this(query, cr, ct);
        this.algoliaIndex = algoliaIndex;
        this.algoliaIndexLanguage = indexLanguage;
    }

    @Override
    public SearchCallable getNextSearchCallable() {
        SearchCallable returnCallable = null;
        if (!isLastPage) {
            returnCallable = new OfflineSearchCallable(algoliaIndex, algoliaIndexLanguage, query.getQueryForNextPage(), cr, null);
        }
        return returnCallable;
    }

    @Override
    public ElbedorSearchQuery.SearchLanguage getPlaceNameLanguage() {
        if (algoliaIndexLanguage != null) {
            return ElbedorSearchQuery.SearchLanguage.fromString(algoliaIndexLanguage);
        } else {
            return ElbedorSearchQuery.SearchLanguage.EN;
        }
    }

    @Override
    public Integer getSearchedMapId() {
        return mapId;
    }


    @Override
    public ElbedorSearchResult call() throws Exception {
        if (query == null) {
            throw new IllegalArgumentException("Cannot run a search with a null query");
        }
        if (query.getSearchType() == null) {
            throw new IllegalArgumentException("Cannot run a search on a query with a null searchType");
        }
        checkCancellation();


        //open correct index
        if (algoliaIndex == null || mapId == null) {
            mapId = query.getMapId();
            // A map id of zero or below counts as unset, so the map is found from the location,
            // which takes precedence over the visible bounds.
            if (mapId == null || mapId <= 0) {
                //try to resolve the map id using the location or the visible map bounds
                GeoPoint gp;
                if (query.getLocation() != null) {
                    gp = query.getLocation();
                } else if (query.getVisibleMapBounds() != null) {
                    gp = query.getVisibleMapBounds().getCenter();
                } else {
                    throw new IllegalArgumentException("for an offline search, either a mapId, a location or visibleMapBounds must be set, otherwise the right index cannot be determined");
                }

                // Only the first map in the returned collection is used; a null collection, an
                // empty one or a null first element all end in NoOfflineMapException.
                Collection<DownloadedMap> maps = MapManager.getInstance().getRenderableDownloadedMapsAt(gp);
                if (maps != null && !maps.isEmpty()) {
                    //take the first map in the result list
                    DownloadedMap m = maps.iterator().next();
                    if (m == null) {
                        throw new NoOfflineMapException(this, "No downloaded map found for location " + gp);
                    }
                    mapId = m.getMapId();
                    checkCancellation();
                } else {
                    throw new NoOfflineMapException(this, "No downloaded map found for location " + gp);
                }

            }


            // The manager may return null; in that case the fields keep any earlier value and the
            // check below decides whether the search can go on.
            Pair<Index<PlaceIndexable>, String> indexInfo = OfflineAlgoliaManager.getInstance().getSearchIndex(mapId, query.getContext());

            if (indexInfo != null) {
                algoliaIndex = indexInfo.first;
                algoliaIndexLanguage = indexInfo.second;
            }
            if (algoliaIndex == null || mapId == null) {
                throw new NotAvailableException("Could no open algolia index for map id " + mapId);
            }
            checkCancellation();
        }

        // Built before category detection, so it reflects the original query even if query is
        // replaced below.
        SearchQuery q = getAlgoliaQuery(query);





        ElbedorSearchQuery categoryDetectionQuery = null;

        // Category detection is skipped when the search is limited to names.
        boolean autoDetectCategory = query.isDoCategoryAutoDetection() && !query.isRestrictSearchToNames();

        boolean debug = false;


        if (autoDetectCategory) {
            categoryDetectionQuery = doCategoryAutoDetection(algoliaIndexLanguage, debug, SEARCH_CONTEXT_FOR_CATEGORY_SEARCH);
        }


        SearchResult<PlaceIndexable> normalSearchResult = null;
        SearchResult<PlaceIndexable> destinationSearchResult = null;
        //adjust query based on what we found while analyzing/rewriting the query (category detection from the query text)
        boolean baseQueryUpdated = false;
        // The detected query replaces the original only when it yields at least one hit; its
        // result then serves as the normal result and destination search is turned off for it.
        // Either way, auto detection is switched off on whichever query is current, so it is not
        // repeated.
        if (categoryDetectionQuery != null) {
            normalSearchResult = search(getAlgoliaQuery(categoryDetectionQuery));
            if (normalSearchResult != null && normalSearchResult.hits != null && !normalSearchResult.hits.isEmpty()) {
                query = categoryDetectionQuery;
                query.setForceDestinationSearch(false);
                baseQueryUpdated = true;
            }
            query.setDoCategoryAutoDetection(false);
        }

        if (!baseQueryUpdated) {
            // The destination lookup runs only on the first page; the two result lists come back
            // in the order the queries were given, normal first.
            if (query.shouldDoDestinationSearch() && isFirstPage()) {
                //we run a batch search to retrieve relevant destinations
                List<SearchResult<PlaceIndexable>> result = batchSearch(Arrays.asList(q, getDestinationAlgoliaQuery(query, algoliaIndexLanguage)));
                normalSearchResult = result.get(0);
                destinationSearchResult = result.get(1);
            } else {
                //only searching in categories (normal search!)
                normalSearchResult = search(q);
            }
        }

        // Destination results are capped at five, matching the limit in the loop below.
        int numberOfDestinationResults = destinationSearchResult != null && destinationSearchResult.hits != null ? Math.min(destinationSearchResult.hits.size(), 5) : 0;
        int numberOfNormalResults = normalSearchResult != null && normalSearchResult.hits != null ? normalSearchResult.hits.size() : 0;

        // Shared by both loops, so a place that appears among destinations is not added again from
        // the normal hits.
        HashSet<Long> uniqueIds = new HashSet<>();
        results = new ArrayList<>(numberOfDestinationResults + numberOfNormalResults);

        if (numberOfDestinationResults > 0) {
            int numberAdded = 0;
            // Only hits whose distance field is zero and whose ranking score is above 7 are kept,
            // then the result filter and de-duplication apply, until five have been added.
            for (Hit<PlaceIndexable> h : destinationSearchResult.hits) {
                checkCancellation();
                if (h.distance != 0 || h.userData == null) {
                    continue;
                }
                h.userData.setLoadedLanguage(algoliaIndexLanguage);
                Place p = PlaceFactory.createFromAlgolia(h.userData, cr);
                if (p == null) {
                    continue;
                }
                if (p.getSearchRankingScore() > 7 &&
                        (query.getResultFilter() == null || query.getResultFilter().accept(p)) &&
                        uniqueIds.add(p.getUniqueId())) {
                    results.add(p);
                    numberAdded++;
                    if (numberAdded >= 5) {
                        break;
                    }
                }

            }
        }

        if (numberOfNormalResults > 0) {
            // A full page means more may follow: with 50 hits requested, 50 hits keeps paging open
            // while 37 marks the last page. The count is taken before any hit is skipped.
            isLastPage = normalSearchResult.hits.size() != q.getNbHitsPerPage();
            // Distance is assigned only for distance searches, where getAlgoliaQuery has already
            // required a location.
            boolean assignDistances = ElbedorSearchQuery.SearchType.SEARCH_TYPE_DISTANCE == query.getSearchType();
            for (Hit<PlaceIndexable> h : normalSearchResult.hits) {
                checkCancellation();
                if (h.userData == null) {
                    continue;
                }
                h.userData.setLoadedLanguage(algoliaIndexLanguage);
                Place p = PlaceFactory.createFromAlgolia(h.userData, cr);
                if (p == null) {
                    continue;
                }
                // Subway entrances are dropped from the normal results even when they match.
                if (p.getPrimaryCategory().isSubwayEntranceCategory()) {
                    //skip subway entrances
                    continue;
                }
                // The filter runs before the id is added to the set, so a rejected place does not
                // block a later duplicate that the filter accepts.
                if ((query.getResultFilter() == null || query.getResultFilter().accept(p)) && uniqueIds.add(p.getUniqueId())) {
                    if (assignDistances) {
                        p.setDistance(query.getLocation());
                    }
                    results.add(p);
                }

            }
        } else {
            isLastPage = true;
        }

        if (results == null) {
            results = new ArrayList<>();
        }

        // Later pages may come back empty without an exception; only an empty first page is
        // treated as a failure.
        if (results.isEmpty() && isFirstPage()) {
            throw new EmptySearchResultException(this);
        }

        checkCancellation();

        return this;
    }

    @SuppressWarnings("unchecked")
    private List<SearchResult<PlaceIndexable>> batchSearch(List<SearchQuery> queries) throws ExecutionException {
        OfflineAlgoliaBatchSearchFuture f = new OfflineAlgoliaBatchSearchFuture();
        algoliaIndex.batchSuggest(queries, f);
        while (true) {
            try {
                return f.get(250, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | TimeoutException e) {
                checkCancellation();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private SearchResult<PlaceIndexable> search(SearchQuery q) throws ExecutionException {
        OfflineAlgoliaSearchFuture f = new OfflineAlgoliaSearchFuture();
        algoliaIndex.asyncSearch(q, f);
        while (true) {
            try {
                return f.get(250, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | TimeoutException e) {
                checkCancellation();
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private void addAddressPlaces(String queryText){
        Country.AddressFormat format = Country.AddressFormat.defaultAddressFormat;
        Collection<Country> countries = MapManager.getInstance().getCountriesForAvailableMap(mapId);
        if (countries != null && !countries.isEmpty()) {
            format = countries.iterator().next().getAddressFormatObject();
        }
        if (results == null || results.isEmpty()) {
            Pattern pattern = Pattern.compile(format.addressRegex);
            Matcher matcher = pattern.matcher(queryText);
            int group = 1;
            if (matcher.find()) {
                group = format.addressPosition == 1 ? 2 : 1;
                String userStreetName = matcher.group(group);
                if (!StringHelper.isEmpty(userStreetName)) {
                    //TODO: fix this ugly hack that is used to remove ' from names
                    userStreetName = userStreetName.replaceAll("'", "");
                }
                int houseNumberGroup = format.addressPosition == 1 ? 1 : 2;
                format.createLabel(matcher.group(houseNumberGroup), userStreetName);
            }
        }
    }

    /**
     * Builds the destination query: the same query text, the first page with 25 hits, limited to
     * destination categories. Pagination comes from the constants rather than from the incoming
     * query.
     */
    private static SearchQuery getDestinationAlgoliaQuery(ElbedorSearchQuery searchQuery, String indexLanguage) {
        SearchQuery algoliaQuery = new SearchQuery();
        String qs = searchQuery.getFinalQueryString(indexLanguage);
        if (qs != null) {
            algoliaQuery.setQueryString(qs);
        }
        algoliaQuery.setPagination(0, 25);

        //set destination filter
        List<String> cats = getOrTagsFilter(OnlineCategory.ONLINE_CATEGORIES_DESTINATION.keySet());
        if (cats != null) {
            algoliaQuery.addORTagsFilter(cats);
        }
        return algoliaQuery;
    }

    /**
     * Converts the app query into an index query: text, pagination capped by getMaxPageSize, an
     * optional hit limit, category tags and a geographic restriction chosen by search type.
     */
    private SearchQuery getAlgoliaQuery(ElbedorSearchQuery searchQuery) {
        SearchQuery algoliaQuery = new SearchQuery();
        //set query string
        String qs = searchQuery.getFinalQueryString(algoliaIndexLanguage);
        if (qs != null) {
            algoliaQuery.setQueryString(qs);
        }

        //set pagination / result count per page
        int offset = searchQuery.getPageOffset() != null ? searchQuery.getPageOffset() : 0;
        int pageSize = DEFAULT_HITS_PER_PAGE;
        if (searchQuery.getHitsPerPage() != null) {
            pageSize = Math.min(searchQuery.getHitsPerPage(), getMaxPageSize());
        }
        algoliaQuery.setPagination(offset, pageSize);
        if (searchQuery.getMaxHitsToRetrieve() != null) {
            algoliaQuery.setMaxHitsToRetrieve(searchQuery.getMaxHitsToRetrieve());
        }

        //set category filter
        List<String> cats = getOrTagsFilter(searchQuery.getCategoryIdsToInclude());
        if (cats != null) {
            algoliaQuery.addORTagsFilter(cats);
        }

        // Search types other than distance and region get no geographic restriction.
        switch (searchQuery.getSearchType()) {
            case SEARCH_TYPE_DISTANCE: {
                if (searchQuery.getLocation() == null || searchQuery.getRadius() == null) {
                    throw new IllegalArgumentException("on an offline distance search, both location and radius must be set!");
                }
                // Latitude and longitude are narrowed to float and the radius is cut to a whole
                // number for the index call.
                algoliaQuery.setGeolocQuery((float) searchQuery.getLocation().getLatitude(), (float) searchQuery.getLocation().getLongitude(), searchQuery.getRadius().intValue());
                break;
            }
            case SEARCH_TYPE_REGION: {
                BoundingBox bb = searchQuery.getVisibleMapBounds();
                if (bb == null) {
                    throw new IllegalArgumentException("region searches must always set the visibleMapBounds");
                }

                //TODO: think about a nicer/dynamic way of building the search location. For now: use a search radius
                //of at least 50 km around the center of the current visible area
                GeoPoint c = bb.getCenter();
                GeoPoint ne = bb.getNE();
                GeoPoint sw = bb.getSW();
                // A corner point built from the south-west latitude and north-east longitude,
                // measured against the two opposite corners to get the two sides of the visible
                // box.
                GeoPoint nw = new GeoPoint(sw.getLatitude(), ne.getLongitude());
                double halfWidth = nw.distanceToMeters(ne);
                double halfHeight = nw.distanceToMeters(sw);
                // The shorter side is used but never less than 50 km: for a 10 km by 6 km view the
                // radius is 50000 m, and for a 120 km by 80 km view it is 80000 m.
                double radiusM = Math.max(50000d, Math.min(halfWidth, halfHeight));
                // The box corners are the centre shifted by plus and minus the radius, clamped
                // before use.
                GeoPoint topLeft = GeographyHelper.translate(c, radiusM, radiusM).clamp();
                GeoPoint bottomRight = GeographyHelper.translate(c, -radiusM, -radiusM).clamp();
                algoliaQuery.setGeolocQuery((float) topLeft.getLatitude(), (float) topLeft.getLongitude(), (float) bottomRight.getLatitude(), (float) bottomRight.getLongitude());
                break;
            }
        }

        return algoliaQuery;
    }

    /**
     * Prefixes each category id with "c:", so {"12", "34"} becomes ["c:12", "c:34"]; a null or
     * empty input gives null so callers add no filter.
     */
    private static List<String> getOrTagsFilter(Collection<String> tags) {
        List<String> fullTags = new ArrayList<>();
        if (tags != null) {
            for (String t : tags) {
                fullTags.add("c:" + t);
            }
        }
        if (!fullTags.isEmpty()) {
            return fullTags;
        } else {
            return null;
        }
    }

    /**
     * Android creator that rebuilds instances through the parcel constructor, which leaves the
     * index fields unset.
     */
    public static final Parcelable.Creator<OfflineSearchCallable> CREATOR
            = new Parcelable.Creator<OfflineSearchCallable>() {
        public OfflineSearchCallable createFromParcel(Parcel in) {
            return new OfflineSearchCallable(in);
        }

        public OfflineSearchCallable[] newArray(int size) {
            return new OfflineSearchCallable[size];
        }
    };
}
