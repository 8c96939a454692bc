/*
 * Shows a paged list of place search results for one search range (local, region or worldwide)
 * around the current map viewport. A new query from setSearchQuery, or the fragment becoming
 * visible, leads to search(), which builds a query for the range and hands it to SearchManager.
 * Each result, whether a first page, a later page or an error result, goes through
 * processSearchResult, which drops results for other queries, fills the adapter and calls
 * updateResultsUI to switch the loading, empty and offline indicators. Scrolling near the end of
 * the list fetches the next page. Query, result and tracking fields are saved to the bundle and
 * restored in onCreateView, where saved results are reloaded in the background; item clicks and
 * hiding the fragment send tracking events built from those same fields.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import bolts.CancellationTokenSource;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.TrackingHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.search.SearchManager;
import com.elbedor.android.lib.common.search.SearchResultListener;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery.SearchContext;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery.SearchType;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.common.search.exceptions.SearchResultException;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.PoiSearchActivity;
import com.elbedor.android.lib.ui.activities.PoiSearchActivity.SearchMode;
import com.elbedor.android.lib.ui.adapters.InGuideSearchResultListAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own scroll and item-click listener, so paging, keyboard closing and opening a place
 * are all handled here.
 */
public class PoiSearchResultListFragment extends ElbedorFragment implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    /**
     * Bundle keys used by newInstance, onSaveInstanceState and onCreateView; only the first,
     * second and fourth are also set as fragment arguments.
     */
    private static final String EXTRA_SEARCH_MODE = "extra_search_mode";
    private static final String EXTRA_SEARCH_VISIBLE_MAP_BOUNDS = "extra_search_visible_map_bounds";
    private static final String EXTRA_SEARCH_LAST_RESULT = "extra_search_last_result";
    private static final String EXTRA_SEARCH_QUERY = "extra_search_query";
    private static final String EXTRA_SEARCH_RESULT_LIST_VIEW_STATE = "extra_search_result_list_view_state";
    private static final String EXTRA_SEARCH_HAS_SCROLLED = "extra_search_has_scrolled";
    private static final String EXTRA_SEARCH_TRIGGER = "extra_search_trigger";
    private static final String EXTRA_SEARCH_LAST_START_TIME = "extra_search_last_start_time";
    private static final String EXTRA_SEARCH_SUCCESSFUL = "extra_search_successful";
    private static final String EXTRA_SEARCH_LONGEST_QUERY = "extra_search_longest_query";

    /**
     * Set in onAttach, which runs before onCreateView, where the adapter is built with it;
     * onActivityResult also uses it to reach the content resolver.
     */
    private Context context;

    private ListView listView;
    private InGuideSearchResultListAdapter inGuideSearchResultListAdapter;

    private ProgressBar pbEmpty;
    private TextView tvEmpty;
    private TextView tvOffline;

    /**
     * Decides the search type, radius and precision in search(), and worldwide mode alone can hit
     * the offline-not-available state.
     */
    private SearchMode searchMode;
    /**
     * Without bounds search() shows the empty state and sends no request; the center of these
     * bounds is the search location.
     */
    private BoundingBox visibleMapBounds;
    private String searchQuery;
    /**
     * The query typed before the user began deleting characters; setSearchQuery keeps it while the
     * new query is a prefix of the old one, and unsuccessful-search tracking reports it.
     */
    private String longestSearchQuery;
    private Integer forcedMapId;
    /**
     * Latest accepted result page; it drives paging in onScroll, the state shown by
     * updateResultsUI and the query check in setUserVisibleHint.
     */
    private ElbedorSearchResult lastSearchResult;
    private boolean hasScrolled = false;
    private Place lastOpenedPoi;
    private String searchTrigger;
    private long lastSearchStartTime;
    /**
     * Becomes true on an item click or setSuccessful and goes back to false on reset or on a new
     * query that is not a shortening of the previous one; while true, no unsuccessful-search event
     * is sent.
     */
    private boolean successful;

    /**
     * Searches only start while this is true; a query set while hidden is searched once
     * setUserVisibleHint(true) arrives.
     */
    private boolean isVisibleToUser;

    private SearchManager searchManager;

    /**
     * Keeps onScroll, which fires many times during one fling, from sending several next-page
     * requests at once.
     */
    private boolean nextPageRequestInProgress;
    /**
     * Token of the latest request, cancelled when search() starts again; onScroll replaces it with
     * the page request, so a new search also cancels a pending page fetch.
     */
    private CancellationTokenSource lastSearchCanceller;

    /**
     * Only mode, bounds and query go into the arguments; onCreateView reads them through the same
     * keys as saved state.
     */
    public static PoiSearchResultListFragment newInstance(SearchMode searchMode, String searchQuery,
            BoundingBox visibleMapBounds) {
        PoiSearchResultListFragment poiSearchResultListFragment = new PoiSearchResultListFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_SEARCH_MODE, searchMode);
        args.putParcelable(EXTRA_SEARCH_VISIBLE_MAP_BOUNDS, visibleMapBounds);
        args.putString(EXTRA_SEARCH_QUERY, searchQuery);
        poiSearchResultListFragment.setArguments(args);
        return poiSearchResultListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_poi_search_result_list, container, false);

        listView = (ListView) layout.findViewById(R.id.list);
        RelativeLayout listViewEmpty = (RelativeLayout) layout.findViewById(R.id.empty);
        pbEmpty = (ProgressBar) layout.findViewById(R.id.pbEmpty);
        tvEmpty = (TextView) layout.findViewById(R.id.tvEmpty);
        tvOffline = (TextView) layout.findViewById(R.id.tvOffline);

        searchManager = SearchManager.getInstance();

        // The empty view holds the three indicators, and ListView shows it only while the adapter
        // has no items.
        listView.setEmptyView(listViewEmpty);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        inGuideSearchResultListAdapter = new InGuideSearchResultListAdapter(context);
        listView.setAdapter(inGuideSearchResultListAdapter);

        // Starts in the empty state so no indicator is undefined before any search or restore.
        showEmptyResult();

        // Falling back to the arguments lets one block of reads serve both first creation and
        // recreation; keys missing from the arguments keep the current field values as defaults.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();

        Parcelable listViewState = null;
        if (savedInstanceState != null) {
            searchMode = (SearchMode) savedInstanceState.getSerializable(EXTRA_SEARCH_MODE);
            visibleMapBounds = savedInstanceState.getParcelable(EXTRA_SEARCH_VISIBLE_MAP_BOUNDS);
            searchQuery = savedInstanceState.getString(EXTRA_SEARCH_QUERY, searchQuery);
            lastSearchResult = savedInstanceState.getParcelable(EXTRA_SEARCH_LAST_RESULT);
            hasScrolled = savedInstanceState.getBoolean(EXTRA_SEARCH_HAS_SCROLLED, hasScrolled);
            searchTrigger = savedInstanceState.getString(EXTRA_SEARCH_TRIGGER, searchTrigger);
            lastSearchStartTime = savedInstanceState.getLong(EXTRA_SEARCH_LAST_START_TIME, lastSearchStartTime);
            successful = savedInstanceState.getBoolean(EXTRA_SEARCH_SUCCESSFUL, successful);
            longestSearchQuery = savedInstanceState.getString(EXTRA_SEARCH_LONGEST_QUERY, longestSearchQuery);

            if (savedInstanceState.containsKey(EXTRA_SEARCH_RESULT_LIST_VIEW_STATE))
                listViewState = savedInstanceState.getParcelable(EXTRA_SEARCH_RESULT_LIST_VIEW_STATE);

            if (lastSearchResult != null) {
                showLoading();

                // Restore the results of the saved search result in the background
                final Parcelable state = listViewState;
                new AsyncTask<Void, Void, List<Place>>() {
                    @Override
                    protected List<Place> doInBackground(Void... nothing) {
                        try {
                            // Runs off the main thread; any exception is logged and turned into
                            // null, which onPostExecute reads as a failed restore.
                            return lastSearchResult.restoreResults();
                        } catch (Exception e) {
                            Logger.e("PoiSearchResultListFragment.onCreateView.doInBackground", e);
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(List<Place> items) {
                        if (items != null) {
                            inGuideSearchResultListAdapter.setItems(items);

                            if (state != null)
                                listView.onRestoreInstanceState(state);

                            updateResultsUI();
                            notifySearchResultsChanged();

                        } else {
                            // Restoring the results failed, search again
                            if (searchQuery != null) {
                                // Cached because reset() clears searchQuery; setSearchQuery then
                                // sees no current query, treats the text as new and searches if
                                // the fragment is visible and the text has at least two
                                // characters.
                                String searchQueryCache = searchQuery;
                                reset();
                                setSearchQuery(searchQueryCache);
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // Perform search if there is not already a search result (e.g. from restore)
        if (lastSearchResult == null && isVisibleToUser && !TextUtils.isEmpty(searchQuery)) {
            // When the fragment is not visible yet, setUserVisibleHint starts this search later.
            search();
        }

        return layout;
    }

    /**
     * Only these fields survive recreation; forcedMapId, lastOpenedPoi and isVisibleToUser start
     * from their defaults again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(EXTRA_SEARCH_MODE, searchMode);
        outState.putParcelable(EXTRA_SEARCH_VISIBLE_MAP_BOUNDS, visibleMapBounds);
        outState.putString(EXTRA_SEARCH_QUERY, searchQuery);
        outState.putParcelable(EXTRA_SEARCH_LAST_RESULT, lastSearchResult);
        outState.putBoolean(EXTRA_SEARCH_HAS_SCROLLED, hasScrolled);
        outState.putString(EXTRA_SEARCH_TRIGGER, searchTrigger);
        outState.putLong(EXTRA_SEARCH_LAST_START_TIME, lastSearchStartTime);
        outState.putBoolean(EXTRA_SEARCH_SUCCESSFUL, successful);
        outState.putString(EXTRA_SEARCH_LONGEST_QUERY, longestSearchQuery);

        // listView is null if the view was never created, and then no scroll state is saved.
        if (listView != null)
            outState.putParcelable(EXTRA_SEARCH_RESULT_LIST_VIEW_STATE, listView.onSaveInstanceState());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Called by a pager as the user switches between range pages.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.v("PoiSearchResultListFragment.setUserVisibleHint", "Fragment with search mode " + searchMode + ": isVisibleToUser=" + isVisibleToUser);

        // A visible-to-hidden change counts as leaving the search without opening anything, tagged
        // with the cancel type "range_switch".
        if (this.isVisibleToUser && !isVisibleToUser)
            trackUnsuccessfulSearchIfNotSuccessful("range_switch");

        this.isVisibleToUser = isVisibleToUser;

        // A search runs on showing when this range has no result yet or its result belongs to a
        // different query, for example a query changed to "pizza" on the local page while this
        // page last searched "pizz".
        if (isVisibleToUser) {
            // View currently visible, start a search if none present in range
            if (searchQuery != null && (lastSearchResult == null || !searchQuery.equals(lastSearchResult.getSearchQuery().getQuery()))) {
                // User range changed, new search needs to be triggered
                searchTrigger = "range_switch";
                // Cleared so items of the older query do not stay on screen while the new search
                // loads.
                inGuideSearchResultListAdapter.clear();
                search();
            }
        }
    }

    /**
     * Hosts that do not implement SearchResultsChangedListener are simply not told.
     */
    private void notifySearchResultsChanged() {
        FragmentActivity activity = getLifecycleActivity();
        if (activity instanceof SearchResultsChangedListener)
            ((SearchResultsChangedListener) activity).searchResultsChanged();
    }

    /**
     * A pending request is not cancelled here, but its late result is dropped by
     * processSearchResult because searchQuery is now null.
     */
    public void reset() {
        searchQuery = longestSearchQuery = null;
        lastSearchResult = null;
        lastOpenedPoi = null;
        hasScrolled = false;
        inGuideSearchResultListAdapter.clear();
        successful = false;
        showEmptyResult();
        notifySearchResultsChanged();
    }

    private void search() {
        Logger.v("PoiSearchResultListFragment.search", "(" + searchMode + ") " + searchQuery);

        // Cancelling first means an older, slower request cannot overwrite results of the newer
        // query.
        if (lastSearchCanceller != null)
            lastSearchCanceller.cancel();

        if (visibleMapBounds == null) {
            // We can't search without a bounding box
            showEmptyResult();
            return;
        } else {
            showLoading();
        }

        Integer radius = null;
        Integer precision = null;
        SearchType searchType = null;
        // LOCAL uses a fixed 10000 radius with precision 1; REGION derives the radius from the
        // viewport and uses a third of it as precision, so 60000 gives 20000; WORLDWIDE leaves
        // both null.
        switch (searchMode) {
            case LOCAL:
                searchType = SearchType.SEARCH_TYPE_DISTANCE;
                radius = 10000;
                precision = 1;
                break;
            case REGION:
                searchType = SearchType.SEARCH_TYPE_REGION;
                radius = calculateRegionSearchRadius();
                precision = radius / 3;
                break;
            case WORLDWIDE:
                searchType = SearchType.SEARCH_TYPE_WORLDWIDE;
                break;
        }

        // Read by getGenericSearchTrackingAttrs to report how long ago the search began.
        lastSearchStartTime = System.currentTimeMillis();
        lastSearchCanceller = searchManager.search(new ElbedorSearchQuery(SearchContext.SEARCH, searchQuery)
                .setSearchType(searchType)
                .setLocation(visibleMapBounds.getCenter())
                .setRadius(radius)
                .setPrecision(precision)
                .setVisibleMapBounds(visibleMapBounds)
                .setMapId(forcedMapId)
                .setPreferOnlineTimeLimit(3000L)
                .setAttemptAddressSearch(true), // Prefer online search within a time limit and attempt an address search, too
                new SearchResultListener() {

                    @Override
                    public void onResult(ElbedorSearchResult result) {
                        Logger.v("PoiSearchResultListFragment.SearchResultListener.onResult",
                                "(" + searchMode + ") this.searchQuery=" + searchQuery + ", result.getSearchQuery().getQuery()=" + result.getSearchQuery().getQuery());
                        processSearchResult(result);
                    }

                    // A SearchResultException can carry a result to show; any other error passes
                    // null, which clears lastSearchResult and leads to the empty state.
                    @Override
                    public void onError(Exception e) {
                        ElbedorSearchResult errorSearchResult = null;
                        if (e instanceof SearchResultException)
                            errorSearchResult = ((SearchResultException) e).getResult();

                        Logger.e("PoiSearchResultListFragment.SearchResultListener.onError",
                                "(" + searchMode + ") this.searchQuery=" + searchQuery + ", result.getSearchQuery().getQuery()=" + (errorSearchResult != null ? errorSearchResult.getSearchQuery().getQuery() : null), e);
                        processSearchResult(errorSearchResult);
                    }
                });
    }

    /**
     * Shared by first-page results, next-page results and error results from both.
     */
    private void processSearchResult(ElbedorSearchResult result) {
        // Once the view is destroyed the adapter and indicators are not on screen, so the result
        // is ignored.
        if (getView() == null)
            return;

        if (result != null) {
            // Only accept results belonging to the current query
            if (searchQuery != null && searchQuery.equals(result.getSearchQuery().getQuery())) {
                lastSearchResult = result;
                // An empty page leaves the adapter alone; a first page replaces the items and a
                // later page appends to them.
                if (!lastSearchResult.isEmpty()) {
                    if (lastSearchResult.isFirstPage())
                        inGuideSearchResultListAdapter.setItems(result.getSearchResults());
                    else
                        inGuideSearchResultListAdapter.addItems(result.getSearchResults());
                }
            }
        } else {
            lastSearchResult = null;
        }

        updateResultsUI();
        notifySearchResultsChanged();
    }

    /**
     * Picks exactly one state: offline worldwide message, redirect to the no-maps screen, empty
     * state, or list shown.
     */
    private void updateResultsUI() {
        if (!isOfflineWorldwideSearch()) {
            if (lastSearchResult != null) {
                // An empty later page is not treated as "no results", so page one's items stay
                // visible through showResults.
                if (lastSearchResult.isEmpty() && lastSearchResult.isFirstPage()) {
                    PoiSearchActivity activity = getPoiSearchActivity();

                    // The redirect applies only when nothing is listed and the offline search had
                    // no map to search in; the unbraced if covers just the nested check, so other
                    // empty first pages fall through to clearing.
                    if (inGuideSearchResultListAdapter.isEmpty())
                        if (lastSearchResult != null && lastSearchResult.isOfflineSearch() && lastSearchResult.getSearchedMapId() == null &&
                                activity != null) {
                            // Offline local or region search without maps - redirect to "No maps" screen
                            reset();
                            activity.launchOfflineSearchNoMapsScreen();
                            return;
                        }

                    // No results
                    inGuideSearchResultListAdapter.clear();
                    showEmptyResult();
                } else {
                    showResults();
                }
            } else {
                showEmptyResult();
            }
        } else {
            // Worldwide search needs online results, so an offline worldwide result is never
            // listed.
            inGuideSearchResultListAdapter.clear();
            showWorldwideNotAvailableOffline();
        }
    }

    private boolean isOfflineWorldwideSearch() {
        return searchMode == SearchMode.WORLDWIDE && lastSearchResult != null && lastSearchResult.isOfflineSearch();
    }

    /**
     * An unchanged query does nothing; null resets; a non-null query shorter than two characters
     * is ignored and the previous query stays.
     */
    public void setSearchQuery(String searchQuery) {
        if (this.searchQuery == null || !this.searchQuery.equals(searchQuery)) {
            if (searchQuery == null) {
                reset();
            } else if (searchQuery.length() >= 2) {
                // Tests whether the new text is a prefix of the old one: old "pizza", new "pizz"
                // gives substring "pizz", a match, so successful and longestSearchQuery stay; new
                // "pizzas" gives substring "pizza", no match, so both are reset and "pizzas"
                // becomes the longest query.
                if (this.searchQuery == null || !this.searchQuery.substring(0, Math.min(this.searchQuery.length(), searchQuery.length())).equals(searchQuery)) {
                    // New query is not a shortened form of the previous one, reset "successful" and remember it as longest query
                    successful = false;
                    longestSearchQuery = searchQuery;
                }

                this.searchQuery = searchQuery;

                // While hidden the query is only stored; setUserVisibleHint searches for it once
                // the page is shown.
                if (isVisibleToUser) {
                    // View currently visible, trigger a search
                    searchTrigger = "change_of_search_term";
                    search();
                }
            }
        }
    }

    /**
     * Takes effect on the next search only; no search is started here.
     */
    public void setForcedMapId(Integer forcedMapId) {
        this.forcedMapId = forcedMapId;
    }

    /**
     * Takes effect on the next search only; a null value makes later searches show the empty
     * state.
     */
    public void setVisibleMapBounds(BoundingBox visibleMapBounds) {
        this.visibleMapBounds = visibleMapBounds;
    }

    /**
     * Suppresses the unsuccessful-search event until a new, non-shortened query resets the flag.
     */
    public void setSuccessful() {
        successful = true;
    }

    public List<Place> getItems() {
        return inGuideSearchResultListAdapter.getItems();
    }

    public boolean hasItems() {
        return !inGuideSearchResultListAdapter.isEmpty();
    }

    public Integer getSearchedMapId() {
        return lastSearchResult != null ? lastSearchResult.getSearchedMapId() : null;
    }

    /**
     * Hides all indicators; the list itself then shows the adapter's rows.
     */
    private void showResults() {
        pbEmpty.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);
        tvOffline.setVisibility(View.GONE);
    }

    private void showLoading() {
        pbEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);
        tvOffline.setVisibility(View.GONE);
    }

    private void showEmptyResult() {
        pbEmpty.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        tvOffline.setVisibility(View.GONE);
    }

    private void showWorldwideNotAvailableOffline() {
        pbEmpty.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);
        tvOffline.setVisibility(View.VISIBLE);
    }

    /**
     * Half-diagonal of the viewport times 1.5, at least 60000: a 50000 center-to-corner distance
     * gives 75000, while 30000 gives 45000 and so the minimum 60000.
     */
    private int calculateRegionSearchRadius() {
        return (int) Math.max(60000, visibleMapBounds.getCenter().distanceToMeters(visibleMapBounds.getNE()) * 1.5);
    }

    /**
     * Any scroll state change, including returning to idle, closes the keyboard and marks the
     * search as scrolled for tracking.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        PoiSearchActivity activity = getPoiSearchActivity();
        if (activity != null)
            activity.closeKeyboard();

        hasScrolled = true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Prefetches when the last visible row is within 25 rows of the end: with 40 items, first
        // 10 and 8 visible, the last index is 17, above 15, so the next page is requested.
        int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
        if (!nextPageRequestInProgress && lastSearchResult != null && !lastSearchResult.isLastPage() && totalItemCount > 0 && lastVisibleItem > totalItemCount - 25) {
            nextPageRequestInProgress = true;
            // The page query comes from the last result itself, so it continues whatever query and
            // range produced that page.
            lastSearchCanceller = searchManager.search(lastSearchResult.getNextSearchCallable(), new SearchResultListener() {
                @Override
                public void onResult(ElbedorSearchResult result) {
                    processSearchResult(result);
                    // The flag is cleared after processing on both paths, so the next scroll can
                    // request again or retry after an error.
                    nextPageRequestInProgress = false;
                }

                @Override
                public void onError(Exception e) {
                    Logger.e("PoiSearchResultListFragment.onScroll", "Getting next page failed", e);
                    if (e instanceof SearchResultException)
                        processSearchResult(((SearchResultException) e).getResult());
                    nextPageRequestInProgress = false;
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Kept so onActivityResult can reload this place after the opened screen returns.
        lastOpenedPoi = inGuideSearchResultListAdapter.getItem(position);

        if (lastOpenedPoi == null) {
            Logger.e("OnPoiClickListener.onItemClick", "poi was null");
            return;
        }

        // Opening any result marks the search as successful, which stops the unsuccessful event
        // when the user leaves.
        successful = true;

        final Context context = getContext();

        // Tracking
        if (context != null) {
            // Built on the main thread so duration, result count and query reflect the moment of
            // the click.
            final Map<String, Object> attrs = getGenericSearchTrackingAttrs();
            attrs.put("unique_id", lastOpenedPoi.getUniqueId());
            attrs.put("found_item_list_position", position);

            // Copied to a final local because lastOpenedPoi can be reset or cleared before the
            // background task runs.
            final Place place = lastOpenedPoi;
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // The map lookup, location and category attributes are gathered off the main
                    // thread, then the event is sent from there.
                    DownloadedMap containingMap = place.getContainingDownloadedMap();

                    // Get recent location from location engine
                    String distance = null;
                    LocationEngine locationEngine = LocationEngine.getInstance(context);
                    if (locationEngine != null) {
                        // Only a location no older than the limit in Const is used; otherwise
                        // distance_from_user stays null.
                        Location location = locationEngine.getRecentLocation(Const.POI_DISTANCE_MAX_LOCATION_AGE_MS);
                        if (location != null)
                            distance = TrackingManager.formatWithPattern(place.getDistance(location) / 1000.0, "0.#");
                    }

                    attrs.putAll(TrackingHelper.getAllCategoryParentsAttrs(place));
                    if (containingMap != null)
                        attrs.put("map_id", containingMap.getMapId());
                    attrs.put("user_has_map", containingMap != null ? "YES" : "NO");
                    attrs.put("distance_from_user", distance);

                    TrackingManager.getInstance().tagEvent("In_map_search_found_object", attrs);
                }
            });
        }

        // Destination-category places open focused on the map; all others open the place screen
        // through the host activity.
        if (lastOpenedPoi.getPrimaryCategory().isDestinationCategory()) {
            if (context != null)
                context.startActivity(MapActivity.getFocusMapPoiIntent(context, lastOpenedPoi));
        } else {
            PoiSearchActivity activity = getPoiSearchActivity();
            if (activity != null) {
                activity.launchPlaceScreen(lastOpenedPoi);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Clearing after the reload means a later result without a newly opened place reloads
        // nothing.
        if (lastOpenedPoi != null) {
            // Reload lastOpenedPoi from the local database, it may have changed meanwhile
            lastOpenedPoi.loadFromLocalDb(context.getContentResolver());
            lastOpenedPoi = null;
        }
    }

    /**
     * The cast assumes the host is a PoiSearchActivity or null; any other host type throws
     * ClassCastException.
     */
    private PoiSearchActivity getPoiSearchActivity() {
        return (PoiSearchActivity) getLifecycleActivity();
    }

    Map<String,Object> getGenericSearchTrackingAttrs() {
        return getGenericSearchTrackingAttrs(false);
    }

    /**
     * Collects the attributes shared by the found and unsuccessful events; the longest query is
     * used for the unsuccessful one so the term at its fullest is reported.
     */
    Map<String,Object> getGenericSearchTrackingAttrs(boolean useLongestQuery) {
        Map<String,Object> attrs = new HashMap<>();

        String searchQueryCache = useLongestQuery ? longestSearchQuery : searchQuery;
        if (searchQueryCache != null) {
            attrs.put("search_term", searchQueryCache);
            attrs.put("search_term_length", searchQueryCache.length());
        }

        attrs.put("search_range", searchMode == SearchMode.LOCAL ? "local" : searchMode == SearchMode.REGION ? "region" : "worldwide");
        attrs.put("new_search_trigger", searchTrigger);
        // Seconds since the last search started, formatted with one optional decimal, so 2340 ms
        // becomes "2.3".
        attrs.put("duration", TrackingManager.formatWithPattern((System.currentTimeMillis() - lastSearchStartTime) / 1000.0, "0.#"));
        // Null until any result has been accepted.
        attrs.put("search_type", lastSearchResult != null ? (lastSearchResult.isOnlineSearch() ? "search_online" : "search_offline") : null);
        attrs.put("scrolled", hasScrolled ? "YES" : "NO");
        attrs.put("number_of_results", inGuideSearchResultListAdapter.getCount());

        return attrs;
    }

    /**
     * Sends the event only when no result was opened and setSuccessful was not called since the
     * last new query.
     */
    void trackUnsuccessfulSearchIfNotSuccessful(String cancelType) {
        if (!successful) {
            Map<String,Object> attrs = getGenericSearchTrackingAttrs(true);
            attrs.put("cancel_type", cancelType);

            TrackingManager.getInstance().tagEvent("In_map_search_unsuccessful", attrs);
        }
    }

    /**
     * Implemented by a host activity that wants a call each time results are replaced, appended,
     * restored or reset.
     */
    public interface SearchResultsChangedListener {
        void searchResultsChanged();
    }
}
