/*
 * Shows a scrollable list of top places for a region. refreshData reads a forced map id and
 * visible bounds from a parent TopPoiActivity and resolves the maps in fetchMaps on a background
 * thread. It then runs a region search through SearchManager on the main thread and fills
 * TopPlaceAdapter, while updateUI fills the header from mapForDisplay. ScrollListener appends
 * further pages using lastSearchResult. Search errors other than an empty result open a map
 * selection screen, whose result sets the forced map id and runs refreshData again; tapping a
 * place opens its detail screen, and the place is reloaded from the local database on return.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.search.SearchManager;
import com.elbedor.android.lib.common.search.SearchResultListener;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.common.search.exceptions.EmptySearchResultException;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.maps.model.Map;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.OfflineSearchNoMapActivity;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.activities.TopPoiActivity;
import com.elbedor.android.lib.ui.activities.ToursActivity;
import com.elbedor.android.lib.ui.adapters.RecyclerAdapterWithHeader;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.List;

public class TopPlaceFragment extends ElbedorFragment {

    /**
     * Request codes that onActivityResult uses to tell the detail screen and the map selection
     * screen apart.
     */
    private final static int REQUEST_POI_DETAIL = 101;
    private final static int REQUEST_SELECT_MAP = 102;

    private RecyclerView rvTopPoiList;

    private ProgressBar pbLoading;
    private ImageView mHeaderImage;
    private TextView tvLocation;
    private CollapsingToolbarLayout collapsingToolbarLayout;

    private LinearLayoutManager rvTopPoiListLayoutManager;

    private TopPlaceAdapter mPoiAdapter;
    private SearchManager searchManager;

    /**
     * Most recent page of results; ScrollListener reads its last-page flag and next-search
     * callable, and each new page replaces it.
     */
    private ElbedorSearchResult lastSearchResult;
    /**
     * Set when a row is tapped, so the same Place can be reloaded from the local database once the
     * detail screen returns.
     */
    private Place lastClickedPlace;
    /**
     * mapForSearch is always a downloaded map and its id narrows the query; mapForDisplay may be a
     * map that is only available, and it feeds the header, the tours card and the bounding box
     * fallback.
     */
    private DownloadedMap mapForSearch;
    private Map mapForDisplay;

    /**
     * Copied from the parent activity in refreshData and set to null by fetchMaps once a forced
     * map id resolves to a downloaded map.
     */
    private BoundingBox visibleMapBounds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_top_place, container, false);
        final Activity activity = getLifecycleActivity();

        collapsingToolbarLayout = view.findViewById(R.id.ctl_top_place);

        pbLoading = view.findViewById(R.id.pbLoading);
        rvTopPoiList = view.findViewById(R.id.rv_top_poi_list);

        rvTopPoiListLayoutManager = new LinearLayoutManager(activity);
        rvTopPoiList.setLayoutManager(rvTopPoiListLayoutManager);

        tvLocation = view.findViewById(R.id.top_place_header_country);
        mHeaderImage  =  view.findViewById(R.id.top_place_header_image);

        searchManager = SearchManager.getInstance();

        rvTopPoiList.addOnScrollListener(new ScrollListener());
        // The fallback location text is captured here once; later changes to mapForDisplay do not
        // reach the adapter.
        mPoiAdapter = new TopPlaceAdapter(mapForDisplay != null ? mapForDisplay.getNameLocalized() : null);
        rvTopPoiList.setAdapter(mPoiAdapter);

        // Must come after the views and the adapter are assigned, because refreshData toggles
        // pbLoading and rvTopPoiList and its callback fills mPoiAdapter.
        refreshData();

        return view;
    }

    /**
     * Runs on the AsyncTask's background thread and only writes mapForSearch, mapForDisplay and
     * visibleMapBounds. A forced id is tried first; the nearby scan below then runs only if
     * visible bounds are still set.
     */
    private void fetchMaps(final Integer forcedMapId) {
        final MapManager mapManager = MapManager.getInstance();

        // If the forced id is not a renderable downloaded map, both map fields become null and
        // visibleMapBounds is kept, so the nearby scan can still choose a map.
        if (forcedMapId != null) {
            mapForSearch = mapManager.getRenderableDownloadedMap(forcedMapId);
            mapForDisplay = mapForSearch;

            if (mapForSearch != null) {
                // only show/search for maps matching ID (if valid)
                visibleMapBounds = null;
            }
        }

        // only look for nearby maps if the visible area is not too large
        if (visibleMapBounds != null && visibleMapBounds.area() < 2E13) {
            // The nearby lookup uses a box built from the visible bounds and scaled by 0.3. The
            // coverage ratio and the center test below still use the unscaled visibleMapBounds.
            final BoundingBox mapCoverageBoundingBox = new BoundingBox(visibleMapBounds);
            mapCoverageBoundingBox.scale(0.3);
            final List<AvailableMap> suitableAvailableMaps = mapManager.getSortedNearbyAvailableMaps(mapCoverageBoundingBox);

            if (suitableAvailableMaps != null) {
                final GeoPoint boundingBoxCenter = visibleMapBounds.getCenter();

                // Example: A (ratio 0.8, covers the center, not downloaded) and then B (ratio 0.5,
                // covers the center, downloaded) give mapForDisplay A and mapForSearch B. If A had
                // a ratio of 0.2, the loop would stop at once and B would never be checked.
                for (AvailableMap currentMap : suitableAvailableMaps) {
                    // stop at the first map that covers too little of the visible area
                    if (currentMap.getCoincidenceRatio(visibleMapBounds) < 0.3) {
                        return;
                    }

                    if (!currentMap.covers(boundingBoxCenter)) {
                        continue;
                    }

                    DownloadedMap downloadedMap = mapManager.getRenderableDownloadedMap(currentMap.getMapId());

                    if (downloadedMap != null) {
                        if (mapForDisplay == null) {
                            mapForDisplay = downloadedMap;
                        }
                        mapForSearch = downloadedMap;
                        return;
                    } else if (mapForDisplay == null) {
                        mapForDisplay = currentMap;
                    }

                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Runs on resume and after every first-page result, since mapForDisplay may only be known once
     * fetchMaps has finished.
     */
    private void updateUI() {
        if (mapForDisplay != null) {
            String mapName = mapForDisplay.getNameLocalized();
            // The country line is cleared when it equals the map name, so the same text is not
            // shown twice.
            final String locationName = mapName != null && mapName.equals(mapForDisplay.getCountryNameLocalized())
                    ? null : mapForDisplay.getCountryNameLocalized();

            collapsingToolbarLayout.setTitle(mapName);
            tvLocation.setText(locationName);

            // Volley may call onResponse right away with a null bitmap before the download
            // finishes, so only a non-null bitmap replaces the header image.
            ElbedorImageLoader.getInstance().get("https://mapimage.example/" + mapForDisplay.getMapId() + "/small/image", new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if(response.getBitmap() != null) {
                        mHeaderImage.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.v("TopPlaceFragment#loadImage", "Image error");
                }
            });

        } else {
            // With no map resolved, the header falls back to a generic title and an empty location
            // line.
            collapsingToolbarLayout.setTitle(getString(R.string.top_places));
            tvLocation.setText(null);

        }
    }

    /**
     * Returns the larger of 60000 and 1.5 times the center-to-northeast distance. A 50000 m
     * half-diagonal gives 75000; 30000 m gives 45000, so 60000 is used; null bounds give 60000.
     */
    private int calculateSearchRadius(final BoundingBox visibleMapBounds) {
        final double center2neDist = visibleMapBounds != null ? visibleMapBounds.getCenter().distanceToMeters(visibleMapBounds.getNE()) : 0.0d;
        return (int)Math.max(60000.0d, center2neDist * 1.5d);
    }

    /**
     * Rereads the forced id and bounds from the parent activity on every call, so a map id set in
     * onActivityResult is used by the next search.
     */
    private void refreshData() {
        final Activity activity = getLifecycleActivity();
        final Integer mapIdFromParentActivity;

        if (activity instanceof TopPoiActivity) {
            mapIdFromParentActivity = ((TopPoiActivity) activity).getForcedMapId();
            visibleMapBounds = ((TopPoiActivity) activity).getVisibleBoundingBox();
        } else {
            mapIdFromParentActivity = null;
            visibleMapBounds = null;
        }

        // The list stays hidden until a search result or an empty result arrives.
        pbLoading.setVisibility(View.VISIBLE);
        rvTopPoiList.setVisibility(View.GONE);

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // When neither is present, fetchMaps is skipped and mapForSearch and mapForDisplay
                // keep their values from an earlier run.
                if (visibleMapBounds != null || mapIdFromParentActivity != null) {
                    // only run if we have a dedicated bounding box or a forced map
                    fetchMaps(mapIdFromParentActivity);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The fragment may be detached while the background step runs; later calls such as
                // getString and startActivityForResult need it to be attached.
                if (!isAdded()) return;

                // A region search limited to the listed category ids, with an online time
                // preference of 3000 passed through unchanged.
                ElbedorSearchQuery query = new ElbedorSearchQuery(ElbedorSearchQuery.SearchContext.TOP_PLACES)
                        .setSearchType(ElbedorSearchQuery.SearchType.SEARCH_TYPE_REGION).setForceDestinationSearch(false)
                        .addCategoryIdsToInclude(
                                "4d4b7105d754a06375d81259", "4d4b7105d754a06374d81259",
                                "4d4b7105d754a06376d81259",
                                "4d4b7105d754a06377d81259", "4d4b7104d754a06370d81259",
                                "11e5a4515752569e6911_ulm")
                        .setPreferOnlineTimeLimit(3000l);

                // The bounding box can still be null; the query is then sent without a location,
                // radius or precision.
                final BoundingBox boundingBox = getBoundingBoxForSearch();

                if (boundingBox != null) {
                    int radius = calculateSearchRadius(boundingBox);
                    // Precision is a third of the radius, for example 60000 gives 20000.
                    final int precision = radius / 3;

                    query.setLocation(boundingBox.getCenter()).setRadius(radius).setPrecision(precision)
                            .setVisibleMapBounds(boundingBox);
                }

                // Ties the search to the chosen downloaded map; without one the query carries no
                // map id.
                if (mapForSearch != null) {
                    query.setMapId(mapForSearch.getMapId());
                }

                searchManager.search(query, new SearchResultListener() {
                    @Override
                    public void onResult(ElbedorSearchResult searchResult) {
                        // Stored before the list is shown so that ScrollListener can page from
                        // this result.
                        lastSearchResult = searchResult;
                        mPoiAdapter.setItems(searchResult.getSearchResults());
                        pbLoading.setVisibility(View.GONE);
                        rvTopPoiList.setVisibility(View.VISIBLE);

                        updateUI();
                    }

                    @Override
                    public void onError(Exception e) {
                        // An empty result still carries a result object, so it follows the normal
                        // path and shows an empty list.
                        if(e instanceof EmptySearchResultException) {
                            onResult(((EmptySearchResultException)e).getResult());
                        } else {
                            // Any other error sends the user to map selection; the choice comes
                            // back through onActivityResult with REQUEST_SELECT_MAP.
                            Activity activity = getLifecycleActivity();
                            if (activity != null && !activity.isFinishing()) {
                                startActivityForResult(OfflineSearchNoMapActivity.getDefaultIntent(activity,
                                        getString(R.string.top_places)), REQUEST_SELECT_MAP);
                            }
                        }
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Priority: visible bounds, then the largest box of the search map, then that of the display
     * map; null when none is available. The header card calls this at click time, so it reflects
     * the current field values.
     */
    private BoundingBox getBoundingBoxForSearch() {
        BoundingBox boundingBox = visibleMapBounds;

        if (boundingBox == null && mapForSearch != null) {
            boundingBox = mapForSearch.detectLargestBox();
        }

        if (boundingBox == null && mapForDisplay != null) {
            boundingBox = mapForDisplay.detectLargestBox();
        }

        return boundingBox;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final Activity activity = getLifecycleActivity();

        if (activity == null) {
            return;
        }

        // Refreshes the tapped Place from the local database after the detail screen returns.
        if (requestCode == REQUEST_POI_DETAIL) {
            if (lastClickedPlace != null) {
                lastClickedPlace.loadFromLocalDb(activity.getContentResolver());
            }
        } else if (requestCode == REQUEST_SELECT_MAP) {
            // A selected map becomes the parent's forced id; a cancel finishes the activity. In
            // each case refreshData then runs again.
            if (resultCode == OfflineSearchNoMapActivity.RESULT_MAP_SELECTED && data.hasExtra(OfflineSearchNoMapActivity.RESULT_EXTRA_SELECTED_MAP_ID)
                    && activity instanceof TopPoiActivity) {
                // The default of 0 is not reached, because the extra was checked just above.
                final int mapId = data.getIntExtra(OfflineSearchNoMapActivity.RESULT_EXTRA_SELECTED_MAP_ID, 0);
                ((TopPoiActivity) activity).setForcedMapId(mapId);
            } else if(resultCode == Activity.RESULT_CANCELED) {
                activity.finish();
            }

            refreshData();
        }
    }

    /**
     * List adapter with an optional card header row followed by Place rows.
     */
    private class TopPlaceAdapter extends RecyclerAdapterWithHeader<TopPlaceAdapter.HeaderViewHolder, TopPlaceAdapter.ItemViewHolder, Place> {

        /**
         * Shown for a place that has neither a localized nor a global location description.
         */
        private String fallbackLocationText;

        private TopPlaceAdapter(final String fallbackLocationText) {
            super(null);
            this.fallbackLocationText = fallbackLocationText;
        }

        /**
         * The header is shown unless the user property is set; the property is read on each call.
         */
        @Override
        protected boolean hasHeader() {
            UserPropertyManager userPropertyManager = UserPropertyManager.getInstance();

            return !userPropertyManager.has("HIDE_GETYOURGUIDE");
        }

        @Override
        protected HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            final View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_top_places_ads, parent, false);
            final CardView gygCard = headerView.findViewById(R.id.gyg_tickets_tours);
            // The second card is always hidden; only the first card gets a click handler.
            final CardView viatorCard = headerView.findViewById(R.id.cv_top_poi_header_viator_app_ad);

            gygCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The box is computed at click time; nothing starts if the fragment has no
                    // context or no box is known.
                    Context context = getContext();
                    BoundingBox boundingBox = getBoundingBoxForSearch();

                    if(context != null && boundingBox != null) {
                        // Passes the location id mapped from the display map's id in Const, or
                        // null when no display map is set.
                        startActivity(ToursActivity.getDefaultIntent(context, boundingBox,
                                (mapForDisplay) != null ? Const.MAP_ID_TO_GYG_LOCATION_ID.get(mapForDisplay.getMapId()) : null,
                                null, ToursActivity.ScreenSource.TOP_PLACES,
                                ToursActivity.BookingScreen.TOP_PLACES_TOUR_AGGREGATION, null));
                    }
                }
            });

            viatorCard.setVisibility(View.GONE);

            return new HeaderViewHolder(headerView);
        }

        @Override
        protected ItemViewHolder onCreateItemViewHOlder(ViewGroup parent, int viewType) {
            View listItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.top_poi_item, parent, false);

            return new ItemViewHolder(listItemView);

        }

        @Override
        protected void onBindItemViewHolder(final ItemViewHolder holder, final int listPosition) {
            Place poiItem = getItem(listPosition);

            // A null item leaves the recycled holder's views as they were.
            if (poiItem == null) return;

            holder.tvTitle.setText(poiItem.getLocalizedName());
            holder.tvCategory.setVisibility(View.VISIBLE);
            holder.tvCategory.setText(poiItem.getDisplayCategoryName());

            // Order: localized description, then global description, then the adapter fallback;
            // either description is upper-cased.
            String locationText = fallbackLocationText;
            String localizedLocationDescription = poiItem.getLocalizedLocationDescription();
            String locationDescriptionGlobal;

            if (null != localizedLocationDescription) {
                locationText = localizedLocationDescription.toUpperCase();
            } else if (null != (locationDescriptionGlobal = poiItem.getLocationDescriptionGlobal())) {
                locationText = locationDescriptionGlobal.toUpperCase();
            }

            holder.tvLocation.setText(locationText);

            // Each bind first resets the recycled holder to the category icon, centered; the cover
            // image replaces it only when one loads.
            holder.ivPoiImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.ivPoiImage.setImageResource(poiItem.getPrimaryCategory().getCategoryIconDrawableResourceId());

            Long dbId = poiItem.getUniqueId();
            // A null or zero id makes no cover image request, so the icon stays.
            if (dbId != null && dbId != 0) {

                ElbedorImageLoader.getInstance().getCoverImage(dbId, ElbedorImageLoader.Size.THUMB, true, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                        if (response.getBitmap() != null) {
                            // An immediate bitmap is set directly with center crop. A later one
                            // asks the adapter to rebind this position, which runs this method
                            // again and requests the image anew.
                            if (isImmediate) {
                                holder.ivPoiImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                holder.ivPoiImage.setImageBitmap(response.getBitmap());
                            } else {
                                notifyItemChanged(listPosition);
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed cover load leaves the category icon in place.
                        Logger.d("TopPoiAdapter.onErrorResponse", error);
                    }
                });
            }
        }

        /**
         * The header needs no binding because its content and click handler are set up when it is
         * created.
         */
        @Override
        protected void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {

        }

        class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            private LinearLayout llItemView;
            private TextView tvTitle;
            private TextView tvCategory;
            private TextView tvLocation;
            private ImageView ivPoiImage;

            private ItemViewHolder(View itemView) {
                super(itemView);

                llItemView = itemView.findViewById(R.id.ll_item_view);
                tvTitle = itemView.findViewById(R.id.top_poi_title);
                tvCategory = itemView.findViewById(R.id.top_poi_category);
                tvLocation = itemView.findViewById(R.id.top_poi_location);
                ivPoiImage = itemView.findViewById(R.id.iv_top_poi_image);

                // The whole row layout handles taps, not only the title or image.
                llItemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {

                int position = getAdapterPosition();
                Place poi = getItem(position);

                if (poi != null) {
                    // Remembered before starting the detail screen so onActivityResult can reload
                    // this place.
                    lastClickedPlace = poi;

                    final FragmentActivity activity = getLifecycleActivity();

                    if (activity != null) {
                        final Intent intent = PoiActivity.getDefaultIntent(activity, poi,null, PoiActivity.ScreenSource.TOP_PLACES);

                        startActivityForResult(intent, REQUEST_POI_DETAIL);
                    }
                }
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private HeaderViewHolder(View itemView) {
                super(itemView);

            }
        }
    }

    /**
     * Loads further result pages as the list nears its end.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Prevents overlapping page requests; both callbacks clear it.
         */
        private boolean nextPageRequestInProgress = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int totalItemCount = rvTopPoiListLayoutManager.getItemCount();
            int lastVisiblePosition = rvTopPoiListLayoutManager.findLastVisibleItemPosition();

            // Nothing happens before the first result arrives, after the last page, or while the
            // list is empty.
            if (!nextPageRequestInProgress && lastSearchResult != null && !lastSearchResult.isLastPage() && totalItemCount > 0) {

                // With 100 items the next page is requested once the last visible position exceeds
                // 75, so 76 triggers and 75 does not. The count comes from the layout manager and
                // includes the header row when it is shown.
                if (lastVisiblePosition > totalItemCount - 25) {
                    nextPageRequestInProgress = true;
                    searchManager.search(lastSearchResult.getNextSearchCallable(), new SearchResultListener() {
                        @Override
                        public void onResult(ElbedorSearchResult searchResult) {
                            // Replaced so that the next check reads the new page's last-page flag
                            // and next-search callable.
                            lastSearchResult = searchResult;

                            List<Place> newSearchResults = searchResult.getSearchResults();

                            // Appended to the rows already shown rather than replacing them.
                            mPoiAdapter.addItems(newSearchResults);
                            nextPageRequestInProgress = false;
                        }

                        @Override
                        public void onError(Exception e) {
                            Logger.e("TopPlaceFragment.refreshData", "Getting next top poi page failed", e);
                            // Cleared on failure so that a later scroll can try the same page
                            // again.
                            nextPageRequestInProgress = false;
                        }
                    });
                }
            }

        }
    }
}
