/*
 * Runs one page of an online place search and returns itself, holding the found places in the
 * inherited results list. call() builds an Algolia query from the ElbedorSearchQuery and, on a
 * first page that qualifies, also sends a quoted destination query in one multi-search. On the
 * first page it can also look up street addresses through the Google Places API, on the supplied
 * executor and at the same time as the Algolia search. The method waits on each future in 250 ms
 * slices and checks cancellation between waits. It then merges up to five destinations, up to five
 * addresses and the main hits, and getNextSearchCallable chains a new instance for the following
 * page.
 */
package com.elbedor.android.lib.common.search.callables;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import bolts.CancellationToken;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.fennovo.algolia.saas.Query;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.GeographyHelper;
import com.elbedor.android.lib.common.search.OnlineAlgoliaManager;
import com.elbedor.android.lib.common.search.SearchManager;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.common.search.exceptions.EmptySearchResultException;
import com.elbedor.android.lib.common.search.online.OnlineAlgoliaMultiSearchFuture;
import com.elbedor.android.lib.common.search.online.OnlineAlgoliaSearchFuture;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;
import com.elbedor.android.lib.poi.online.OnlineCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;

/**
 * Besides call(), the class supplies paging details to the search framework: page size, next-page
 * callable, name language and online flag.
 */
public class OnlineSearchCallable extends SearchCallable {

    /**
     * The two patterns are joined as alternatives and used with String.matches, so the whole
     * trimmed query must match one of them. Only a matching query triggers the Places address
     * lookup.
     */
    private static final String ADDRESS_REGEX;

    static {
        final String SIMPLE_ADDRESS_REGEX =
                "^\\s*[^\\s]*\\d[^\\s]*\\s+[^\\s]...+|[^\\s]...+\\s[^\\s]*\\d[^\\s]*(\\s.+)?\\s*$";

        final String UK_ADDRESS_REGEX =
                "^(([gG][iI][rR] {0,}0[aA]{2})|((([a-pr-uwyzA-PR-UWYZ][a-hk-yA-HK-Y]?[0-9][0-9]?)|(([a-pr-uwyzA-PR-UWYZ][0-9][a-hjkstuwA-HJKSTUW])|([a-pr-uwyzA-PR-UWYZ][a-hk-yA-HK-Y][0-9][abehmnprv-yABEHMNPRV-Y]))) {0,}[0-9][abd-hjlnp-uw-zABD-HJLNP-UW-Z]{2}))$";

        // The positional %1$s and %2$s wrap each pattern in its own group, giving "(simple)|(uk)".
        ADDRESS_REGEX = String.format("(%1$s)|(%2$s)", SIMPLE_ADDRESS_REGEX, UK_ADDRESS_REGEX);
    }

    /**
     * Used both as the reported page size and as the Algolia hitsPerPage when the query sets none.
     */
    private static final int DEFAULT_HITS_PER_PAGE = 100;
    /**
     * May be null; then the address lookup is skipped and only Algolia is queried.
     */
    private final ExecutorService searchExecutor;
    /**
     * Also used as the monitor that the connection wait loop in call() locks and waits on.
     */
    private final GoogleApiClient placesApiClient;
    /**
     * One shared instance, so every call to doCategoryAutoDetection from this class passes the
     * same context object.
     */
    private static final Object SEARCH_CONTEXT_FOR_CATEGORY_SEARCH = new Object();

    /**
     * Passed to getFinalQueryString when building every query string, and handed on unchanged to
     * the next-page callable.
     */
    private String uiLanguage;

    public OnlineSearchCallable(final ElbedorSearchQuery query,
                                final ContentResolver cr,
                                final CancellationToken cancellationToken,
                                final GoogleApiClient placesApiClient,
                                final ExecutorService executor) {

        // Passing null for the language makes the private constructor fall back to the device's
        // current UI language.
        this(query, cr, cancellationToken, null, placesApiClient, executor);

    }

    private OnlineSearchCallable(final ElbedorSearchQuery query,
                                 final ContentResolver cr,
                                 final CancellationToken cancellationToken,
                                 final String uiLang,
                                 final GoogleApiClient placesApiClient,
                                 final ExecutorService executor) {

        super(query, cr, cancellationToken);

        this.uiLanguage = uiLang != null ? uiLang : DeviceHelper.getCurrentLanguage().getUiLang();
        this.placesApiClient = placesApiClient;
        this.searchExecutor = executor;

    }

    @Override
    public int getPageSize() {
        // getHitsPerPage is a boxed Integer, so null selects the default of 100.
        return query.getHitsPerPage() != null ? query.getHitsPerPage() : DEFAULT_HITS_PER_PAGE;
    }

    @Override
    public SearchCallable getNextSearchCallable() {
        // Returns null once call() has marked this page as the last one. Otherwise it builds the
        // same search for the next page, passing null instead of this instance's cancellation
        // token and reusing the language, Places client and executor.
        return !isLastPage ? new OnlineSearchCallable(query.getQueryForNextPage(),
                cr,
                null,
                uiLanguage,
                placesApiClient,
                searchExecutor)
                : null;
    }

    @Override
    public ElbedorSearchQuery.SearchLanguage getPlaceNameLanguage() {
        // Fixed to English whatever the query or UI language is.
        return ElbedorSearchQuery.SearchLanguage.EN;
    }

    @Override
    public ElbedorSearchResult call() throws ExecutionException, TimeoutException {

        // These checks throw before any work is submitted, so an invalid query never starts a
        // background address lookup.
        if (query == null) {
            throw new IllegalArgumentException("Cannot run a search with a null query");
        }

        if (query.getSearchType() == null) {
            throw new IllegalArgumentException("Cannot run a search on a query with a null searchType");
        }

        checkCancellation();

        final OnlineAlgoliaManager algoliaManager = OnlineAlgoliaManager.getInstance();
        final Query mainQuery = getAlgoliaQuery(query);
        // When true, call() may run an extra destination query alongside the main query, not in
        // place of it.
        final boolean doDestinationSearchOnly = query.shouldDoDestinationSearch();
        List<OnlineAlgoliaPlace> mainAlgoliaPlaces;
        List<OnlineAlgoliaPlace> destinationAlgoliaPlaces;
        List<Place> addressPlaces = null;

        final Future<List<Place>> addressPlacesFuture;

        // The address lookup runs only on the first page, only when the query asks for it, and
        // only when a client and an executor exist. It is submitted before the Algolia search
        // starts so the two run at the same time.
        if (isFirstPage() && query.shouldAttemptAddressSearch() && placesApiClient != null && searchExecutor != null) {

            final Callable<List<Place>> getAddressPlaceCallable = new Callable<List<Place>>() {

                @Override
                public List<Place> call() {

                    List<Place> foundPlaces = null;

                    // The same final string is sent to Algolia; the Places lookup only runs when
                    // it matches ADDRESS_REGEX.
                    final String bareQuery = query.getFinalQueryString(uiLanguage);

                    if (bareQuery != null && bareQuery.matches(ADDRESS_REGEX)) {

                        boolean connectedToPlaces;

                        // wait() needs the client's monitor, hence the synchronized block. The
                        // loop polls every 250 ms while a connection is in progress. If the client
                        // is neither connected nor connecting, it exits at once and
                        // connectedToPlaces ends up false.
                        synchronized (placesApiClient) {
                            while (!placesApiClient.isConnected() && placesApiClient.isConnecting()) {
                                try {
                                    checkCancellation();
                                    placesApiClient.wait(250L);
                                } catch (InterruptedException e) {
                                    // An interrupt is only printed; the loop continues until the
                                    // connection attempt finishes or cancellation throws.
                                    e.printStackTrace();
                                }
                            }

                            checkCancellation();

                            // Besides a live connection, the Geo Data API connection result must
                            // report success.
                            connectedToPlaces = placesApiClient.isConnected() && placesApiClient.getConnectionResult(Places.GEO_DATA_API).isSuccess();
                        }

                        checkCancellation();

                        if (connectedToPlaces) {

                            // Null bounds mean the predictions and the later position check are
                            // not limited to an area.
                            final LatLngBounds bounds = getLatLngBounds(query);

                            // Limits the autocomplete predictions to the address type.
                            final AutocompleteFilter filter = new AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_ADDRESS).build();
                            final PendingResult<AutocompletePredictionBuffer> pendingResult = Places.GeoDataApi.getAutocompletePredictions(placesApiClient, bareQuery, bounds, filter);

                            // await() blocks this executor thread with no timeout until the
                            // prediction request finishes.
                            AutocompletePredictionBuffer predictions = pendingResult.await();
                            // The finally blocks release both buffers even when checkCancellation
                            // throws partway through the loop.
                            try {
                            Status status = predictions.getStatus();

                            if (status.isSuccess()) {

                                List<String> placeIds = new ArrayList<>();

                                // Place ids are kept in prediction order, which sets the order of
                                // the resulting address places.
                                for (final AutocompletePrediction prediction : predictions) {
                                    checkCancellation();
                                    placeIds.add(prediction.getPlaceId());
                                }

                                // Fetches the details for all predicted ids in one request.
                                final PendingResult<PlaceBuffer> placesResult = Places.GeoDataApi.getPlaceById(placesApiClient, placeIds.toArray(new String[0]));
                                final PlaceBuffer places = placesResult.await();
                                try {

                                for (final com.google.android.gms.location.places.Place place : places) {

                                    checkCancellation();

                                    // Keeps a place only if it has the street-address type and,
                                    // when bounds exist, its position lies inside them.
                                    if (place.getPlaceTypes().contains(com.google.android.gms.location.places.Place.TYPE_STREET_ADDRESS) && (bounds == null || bounds.contains(place.getLatLng()))) {

                                        // The list is created lazily, so the callable returns null
                                        // when nothing matched; call() treats that as zero
                                        // addresses.
                                        if (foundPlaces == null) {
                                            foundPlaces = new ArrayList<>();
                                        }

                                        // convertPlace returns null for a nameless place, and such
                                        // a place is dropped.
                                        final Place foundPlace = convertPlace(place);

                                        if (foundPlace != null) {
                                            foundPlaces.add(foundPlace);
                                        }
                                    }

                                }
                                } finally {
                                    places.release();
                                }

                            }
                            } finally {
                                predictions.release();
                            }
                        }

                    }

                    return foundPlaces;

                }
            };

            // Any exception thrown inside the callable, cancellation included, comes back wrapped
            // as an ExecutionException when the future is read.
            addressPlacesFuture = searchExecutor.submit(getAddressPlaceCallable);

        } else {
            addressPlacesFuture = null;
        }

        // Short-circuit order means category auto-detection is attempted only on a first page with
        // the destination flag set. The multi-search is used only when that detection returns
        // null.
        if (doDestinationSearchOnly
                && isFirstPage()
                && doCategoryAutoDetection(uiLanguage, true, SEARCH_CONTEXT_FOR_CATEGORY_SEARCH) == null
                ) {
            final OnlineAlgoliaMultiSearchFuture multiSearchFuture = new OnlineAlgoliaMultiSearchFuture();
            // List order fixes the result order: index 0 holds the main hits and index 1 holds the
            // destinations.
            algoliaManager.searchMultiple(Arrays.asList(mainQuery, getDestinationAlgoliaQuery(query, uiLanguage)), multiSearchFuture);

            // Loops until the future completes. Each 250 ms timeout or interrupt gives
            // checkCancellation a chance to abort, and an ExecutionException from get() propagates
            // out of call().
            while (true) {
                try {
                    final List<List<OnlineAlgoliaPlace>> results = multiSearchFuture.get(250L, TimeUnit.MILLISECONDS);
                    mainAlgoliaPlaces = results.get(0);
                    destinationAlgoliaPlaces = results.get(1);
                    break;
                } catch (final InterruptedException e) {
                    checkCancellation();
                } catch (final TimeoutException e) {
                    checkCancellation();
                }
            }
        } else {
            final OnlineAlgoliaSearchFuture searchFuture = new OnlineAlgoliaSearchFuture();
            algoliaManager.search(mainQuery, searchFuture);
            // Without the multi-search there are no destination candidates, so that merge step is
            // skipped.
            destinationAlgoliaPlaces = null;

            while (true) {
                try {
                    mainAlgoliaPlaces = searchFuture.get(250L, TimeUnit.MILLISECONDS);
                    break;
                } catch (final InterruptedException e) {
                    checkCancellation();
                } catch (final TimeoutException e) {
                    checkCancellation();
                }
            }
        }

        // The address future is awaited with no timeout, and interrupts are retried. A failure is
        // logged and swallowed, leaving addressPlaces null so the Algolia results are still
        // returned.
        if (addressPlacesFuture != null) {
            try {
                while (true) {
                    try {
                        addressPlaces = addressPlacesFuture.get();
                        break;
                    } catch (final InterruptedException e) {
                        //ignore and try again...
                    }
                }
            } catch (ExecutionException e) {
                TrackingManager.getInstance().logException(e.getCause());
                //ignore but log the exception
            }
        }

        final int numberOfAddressPlaces = addressPlaces != null ? addressPlaces.size() : 0;
        // Destinations count for at most five, matching the cap applied in the loop below.
        final int numberOfDestinationAlgoliaPlaces = destinationAlgoliaPlaces != null ? Math.min(destinationAlgoliaPlaces.size(), 5) : 0;
        final int numberOfMainAlgoliaPlaces = mainAlgoliaPlaces != null ? mainAlgoliaPlaces.size() : 0;

        // Deduplicates by unique id across destination and main hits; address places are never
        // recorded here.
        final Set<Long> encounteredPlaceIds = new HashSet<>();
        results = new ArrayList<>(numberOfDestinationAlgoliaPlaces + numberOfMainAlgoliaPlaces);

        if (numberOfDestinationAlgoliaPlaces > 0) {

            int numAdded = 0;

            for (final OnlineAlgoliaPlace onlineAlgoliaPlace : destinationAlgoliaPlaces) {

                checkCancellation();

                final Place currentPlace = PlaceFactory.createFromOnlineAlgolia(onlineAlgoliaPlace, cr);
                // A destination must score above 7 to be added; the result filter is applied only
                // after that.
                boolean addThisPlace = currentPlace != null && currentPlace.getSearchRankingScore() > 7f;

                if (addThisPlace && query.getResultFilter() != null && !query.getResultFilter().accept(currentPlace)) {
                    addThisPlace = false;
                }

                if (addThisPlace) {
                    // Set.add returns false for an id already seen, so a duplicate is skipped
                    // without counting toward the five.
                    if (encounteredPlaceIds.add(currentPlace.getUniqueId())) {

                        results.add(currentPlace);

                        numAdded++;

                        // The loop stops after five accepted destinations, even if more of the 25
                        // fetched would qualify.
                        if (numAdded >= 5) {
                            break;
                        }

                    }
                }
            }
        }

        // Up to five address places go after the destinations and before the main hits, with no
        // result filter and no deduplication.
        if (numberOfAddressPlaces > 0) {
            int numAdded = 0;

            for (final Place foundPlace : addressPlaces) {
                results.add(foundPlace);
                numAdded++;

                if (numAdded >= 5) {
                    break;
                }
            }
        }

        if (numberOfMainAlgoliaPlaces > 0) {

            // A full page means more may follow. For example, with 100 hits per page, 100 returned
            // hits keep paging and 37 end it. If exactly 100 remain, the next call gets no main
            // hits and sets isLastPage true in the else branch.
            isLastPage = mainAlgoliaPlaces.size() != mainQuery.getHitsPerPage();
            final boolean areDistanceNeeded = ElbedorSearchQuery.SearchType.SEARCH_TYPE_DISTANCE == query.getSearchType();

            for (final OnlineAlgoliaPlace onlineAlgoliaPlace : mainAlgoliaPlaces) {

                checkCancellation();

                final Place currentPlace = PlaceFactory.createFromOnlineAlgolia(onlineAlgoliaPlace, cr);
                boolean addThisPlace = currentPlace != null;

                if (addThisPlace && query.getResultFilter() != null && !query.getResultFilter().accept(currentPlace)) {
                    addThisPlace = false;
                }

                if (addThisPlace) {
                    if (encounteredPlaceIds.add(currentPlace.getUniqueId())) {
                        if (areDistanceNeeded) {
                            // Distance from the query location is set only for distance searches,
                            // whose location getAlgoliaQuery has already required.
                            currentPlace.setDistance(query.getLocation());
                        }

                        results.add(currentPlace);
                    }
                }

            }

        } else {
            // No main hits ends paging even when destinations or addresses were found.
            isLastPage = true;
        }

        if (results == null) {
            results = new ArrayList<>();
        }

        // Only an empty first page throws; an empty later page returns normally with an empty
        // list.
        if (results.isEmpty() && isFirstPage()) {
            throw new EmptySearchResultException(OnlineSearchCallable.this);
        }

        checkCancellation();

        // The result is this callable, whose results, isLastPage and next-page callable carry the
        // outcome.
        return OnlineSearchCallable.this;
    }

    /**
     * With advanced syntax on, the double quotes make Algolia treat the string as a phrase. The
     * query covers page 0 with 25 hits, is restricted to name attributes, and is tag-filtered to
     * the destination categories.
     */
    private static Query getDestinationAlgoliaQuery(final ElbedorSearchQuery query, final String uiLanguage) {

        final Query result = new Query();

        final String queryString = query.getFinalQueryString(uiLanguage);

        if (queryString != null) {
            result.setQuery(String.format(Locale.US, "\"%s\"", queryString));
        }

        if (queryString != null) {
            final String[] nameAttributes = getSearchableNameAttributes();

            if (nameAttributes != null && nameAttributes.length > 0) {
                result.setRestrictSearchableAttributes(nameAttributes);
            }
        }

        result.setPage(0);
        result.setHitsPerPage(25);

        // Uses the keys of the destination category map as category ids, each turned into a "c:"
        // tag.
        final List<String> tagFilterStrings = getOrTagsFilter(OnlineCategory.ONLINE_CATEGORIES_DESTINATION.keySet());

        if (tagFilterStrings != null) {
            result.setTagFilters(compileOrTags(tagFilterStrings));
        }

        result.setAdvancedSyntax(true);

        return result;
    }

    private Query getAlgoliaQuery(final ElbedorSearchQuery query) {

        final Query result = new Query();

        final String queryString = query.getFinalQueryString(uiLanguage);

        if (queryString != null) {
            result.setQuery(queryString);
        }

        if (queryString != null) {

            final String[] attributesToSearch;

            if (query.isRestrictSearchToNames()) {
                attributesToSearch = getSearchableNameAttributes();
            } else {
                attributesToSearch = getSearchableAttributes();
            }

            if (attributesToSearch != null && attributesToSearch.length > 0) {
                result.setRestrictSearchableAttributes(attributesToSearch);
            }

        }

        // A null page offset starts at page 0.
        result.setPage(query.getPageOffset() != null ? query.getPageOffset() : 0);

        // getMaxPageSize is Integer.MAX_VALUE here, so the min keeps the requested value; a
        // request for 50 stays 50.
        result.setHitsPerPage(query.getHitsPerPage() != null
                ? Math.min(query.getHitsPerPage(), getMaxPageSize())
                : DEFAULT_HITS_PER_PAGE
        );

        // A null or empty category set gives a null list, and then no tag filter is set at all.
        final List<String> tagFilterStrings = getOrTagsFilter(query.getCategoryIdsToInclude());

        if (tagFilterStrings != null) {
            result.setTagFilters(compileOrTags(tagFilterStrings));
        }

        // Distance searches must have a location, and region searches add whatever location,
        // radius and precision are set. Other search types add no location, so their results are
        // not tied to a place.
        switch (query.getSearchType()) {
            case SEARCH_TYPE_DISTANCE:
                if (query.getLocation() == null) {
                    throw new IllegalArgumentException("on a distance search, location must be set!");
                }
                // fall through: distance searches also need the location
            case SEARCH_TYPE_REGION:
                addLocationToQuery(result, query);
                break;
        }

        return result;
    }

    /**
     * Prefixes each id with "c:"; for example {"12","40"} gives ["c:12","c:40"]. A null or empty
     * input returns null instead of an empty list.
     */
    private static List<String> getOrTagsFilter(final Collection<String> ids) {

        final List<String> tagFilters = new ArrayList<>();

        if (ids != null) {
            for (final String categoryId : ids) {
                tagFilters.add("c:" + categoryId);
            }
        }

        return !tagFilters.isEmpty() ? tagFilters : null;

    }

    /**
     * Copies each tag string into a JSONArray in iteration order for setTagFilters.
     */
    private static JSONArray compileOrTags(final Collection<String> tagFilters) {

        final JSONArray orTagFilters = new JSONArray();

        for (final String tagFilter : tagFilters) {
            orTagFilters.put(tagFilter);
        }

        return orTagFilters;
    }

    /**
     * Keeps the searchable attributes that start with "name"; for example
     * ["name_en","description"] gives ["name_en"]. Returns null when there are none, and callers
     * then leave searchable attributes unrestricted.
     */
    private static String[] getSearchableNameAttributes() {

        List<String> searchableNameAttributes;

        final String[] searchableAttributes = getSearchableAttributes();

        if (searchableAttributes != null) {

            searchableNameAttributes = new ArrayList<>(searchableAttributes.length);

            for (final String attribute : searchableAttributes) {
                if (attribute.startsWith("name")) {
                    searchableNameAttributes.add(attribute);
                }
            }

        } else {
            searchableNameAttributes = null;
        }

        return searchableNameAttributes != null && !searchableNameAttributes.isEmpty() ? searchableNameAttributes.toArray(new String[searchableNameAttributes.size()]) : null;
    }

    /**
     * Reads the attribute list from the OnlineAlgoliaManager singleton, turning a null or empty
     * list into null.
     */
    private static String[] getSearchableAttributes() {
        final List<String> list = OnlineAlgoliaManager.getInstance().getSearchableAttributes();
        return list != null && !list.isEmpty() ? list.toArray(new String[list.size()]) : null;
    }

    /**
     * Location, radius and precision are each applied on their own when non-null, so a region
     * search can send a radius without a centre.
     */
    private static void addLocationToQuery(final Query algoliaQuery, final ElbedorSearchQuery query) {

        if (query.getLocation() != null) {
            algoliaQuery.setAroundLatLng(query.getLocation().getLatitude(), query.getLocation().getLongitude());
        }

        if (query.getRadius() != null) {
            algoliaQuery.setAroundRadius(query.getRadius());
        }

        if (query.getPrecision() != null) {
            algoliaQuery.setAroundPrecision(query.getPrecision());
        }

    }

    /**
     * Builds the smallest box holding the location and the points translated by plus and minus the
     * radius on both axes, with 100000 as the default radius. Worldwide searches and searches
     * without a location get null bounds.
     */
    private static LatLngBounds getLatLngBounds(final ElbedorSearchQuery query) {

        final LatLngBounds result;

        if (query.getLocation() != null && query.getSearchType() != ElbedorSearchQuery.SearchType.SEARCH_TYPE_WORLDWIDE) {

            final GeoPoint geoPoint = query.getLocation();
            final int radius = query.getRadius() != null ? query.getRadius() : 100000;

            result = new LatLngBounds.Builder()
                    .include(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()))
                    .include(convertGeoPoint(GeographyHelper.translate(geoPoint, radius, radius)))
                    .include(convertGeoPoint(GeographyHelper.translate(geoPoint, -radius, -radius)))
                    .build();

            Logger.w("*DEBUG*", "location=" + geoPoint + ", radius=" + radius + ", translated+=" + GeographyHelper.translate(geoPoint, radius, radius) + ", translated-=" + GeographyHelper.translate(geoPoint, -radius, -radius) + ", bounds=" + result);

        } else {
            result = null;
        }

        return result;
    }

    /**
     * Null in gives null out.
     */
    private static LatLng convertGeoPoint(final GeoPoint input) {

        final LatLng result;

        if (input != null) {
            result = new LatLng(input.getLatitude(), input.getLongitude());
        } else {
            result = null;
        }

        return result;

    }

    /**
     * Turns a Places result into an address Place, using the address as the vicinity with the name
     * removed. For name "10 Main St" and address "10 Main St, Springfield, UK", the first
     * replacement removes "10 Main St, " and leaves "Springfield, UK". The other two trim leading
     * and trailing separator characters. Returns null when the input or its name is null.
     */
    private Place convertPlace(final com.google.android.gms.location.places.Place input) {

        final Place result;

        if (input != null) {

            final CharSequence name = input.getName();

            if (name != null) {

                CharSequence vicinity = input.getAddress();

                if (vicinity != null) {

                    vicinity = vicinity.toString().replaceAll(name.toString() + "[^\\p{L}\\p{Digit}_.]+", "");
                    vicinity = vicinity.toString().replaceAll("^[^\\p{L}\\p{Digit}_]+", "");
                    vicinity = vicinity.toString().replaceAll("[^\\p{L}\\p{Digit}_.]+$", "");

                }

                result = PlaceFactory
                        .createAddressPlace(
                                name.toString(),
                                input.getLatLng().latitude,
                                input.getLatLng().longitude,
                                vicinity != null ? vicinity.toString() : null,
                                cr
                        );

            } else {
                result = null;
            }

        } else {
            result = null;
        }

        return result;
    }


    @Override
    public boolean isOnlineSearch() {
        return true;
    }

    @Override
    public int getMaxPageSize() {
        // No upper bound, so the clamp in getAlgoliaQuery never lowers the requested page size.
        return Integer.MAX_VALUE;
    }

    @Override
    public Integer getSearchedMapId() {
        return null;
    }

    /**
     * Required by Parcelable; instances are rebuilt through the private Parcel constructor.
     */
    public static final Parcelable.Creator<OnlineSearchCallable> CREATOR = new Parcelable.Creator<OnlineSearchCallable>() {
        public OnlineSearchCallable createFromParcel(Parcel in) {
            return new OnlineSearchCallable(in);
        }

        public OnlineSearchCallable[] newArray(int size) {
            return new OnlineSearchCallable[size];
        }
    };

    /**
     * super(in) restores the base class state. The Places client and executor are not read from
     * the parcel but taken from the SearchManager singleton.
     */
    private OnlineSearchCallable(Parcel in) {
        super(in);

        final SearchManager sm = SearchManager.getInstance();

        placesApiClient = sm.getPlacesApiClient();
        searchExecutor = sm.getSearchExecutor();
    }

}
