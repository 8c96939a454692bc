/*
 * Hosts a swipeable set of POI search result lists, one per search mode (local, region and,
 * outside the guide app build, worldwide), plus a floating button that shows the current tab's
 * results on the map. The search query, forced map id and visible map bounds are stored here and
 * pushed to every tab fragment that currently exists. Tabs created later get the query and bounds
 * through `newInstance`. The pager adapter records each instantiated tab in `registeredFragments`
 * keyed by position, and all per-tab lookups go through that map, so positions without a fragment
 * are skipped. The search state and the selected tab are saved in `onSaveInstanceState` and
 * restored in `onCreateView` once the adapter exists. The button's visibility follows whether the
 * current tab has results.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.PlaceAnnotation;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.PoiSearchActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.ArrayList;
import java.util.List;

public class PoiSearchPagerFragment extends ElbedorFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
    /**
     * Bundle keys written by `onSaveInstanceState` and read back in `onCreateView`.
     */
    private static final String EXTRA_TAB_INDEX = "extra_tab_index";
    private static final String EXTRA_SEARCH_QUERY = "extra_search_query";
    private static final String EXTRA_SEARCH_FORCED_MAP_ID = "extra_search_forced_map_id";
    private static final String EXTRA_SEARCH_VISIBLE_MAP_BOUNDS = "extra_search_visible_map_bounds";

    private ViewPager viewPager;
    private SectionsPagerAdapter sectionsPagerAdapter;
    /**
     * Maps tab position to its live fragment. It is filled in `instantiateItem` and cleared in
     * `destroyItem`, so it holds only tabs the adapter currently has.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    private FloatingActionButton fabShowOnMap;

    private String searchQuery;
    /**
     * Boxed so that null means no forced map. It is saved only when non-null.
     */
    private Integer forcedMapId;
    private BoundingBox visibleMapBounds;

    public ViewPager getViewPager() {
        return viewPager;
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_poi_search_pager, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);

        fabShowOnMap = (FloatingActionButton) rootView.findViewById(R.id.fabShowOnMap);
        fabShowOnMap.setOnClickListener(this);

        // With at most three tabs, a limit of 3 keeps every tab alive once created. This lets the
        // setters below reach all of them, not just neighbours of the current page.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(this);

        sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(sectionsPagerAdapter);
        // The default tab is REGION, which is index 1. A saved tab index below overrides it.
        viewPager.setCurrentItem(searchModeToTabIndex(PoiSearchActivity.SearchMode.REGION));

        // Restoring runs after the adapter is set because `setSearchQuery` loops over
        // `sectionsPagerAdapter`, which would be null before that.
        if (savedInstanceState != null) {
            setSearchQuery(savedInstanceState.getString(EXTRA_SEARCH_QUERY));
            if (savedInstanceState.containsKey(EXTRA_SEARCH_FORCED_MAP_ID)) {
                // The `containsKey` check keeps `forcedMapId` null when none was saved, mirroring
                // the null check in `onSaveInstanceState`.
                forcedMapId = savedInstanceState.getInt(EXTRA_SEARCH_FORCED_MAP_ID, 0);
            }
            visibleMapBounds = savedInstanceState.getParcelable(EXTRA_SEARCH_VISIBLE_MAP_BOUNDS);

            // Falls back to the tab already selected (REGION) when no index was saved.
            final int tabIndex = savedInstanceState.getInt(EXTRA_TAB_INDEX, viewPager.getCurrentItem());
            viewPager.setCurrentItem(tabIndex);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_SEARCH_QUERY, searchQuery);
        // `putInt` cannot store null, so a null map id is omitted and restore leaves the field
        // null.
        if (forcedMapId != null) {
            outState.putInt(EXTRA_SEARCH_FORCED_MAP_ID, forcedMapId);
        }
        outState.putParcelable(EXTRA_SEARCH_VISIBLE_MAP_BOUNDS, visibleMapBounds);
        final int tabIndex = viewPager.getCurrentItem();
        if (tabIndex >= 0) {
            outState.putInt(EXTRA_TAB_INDEX, tabIndex);
        }
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.fabShowOnMap) {
            showOnMap();
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
        // The fragment is null if the selected tab is not registered yet. The button is then left
        // as it is.
        updateShowOnMap(sectionsPagerAdapter.getRegisteredFragment(position));
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                // Re-checks once swiping settles, so the button matches the page actually shown.
                updateShowOnMap(sectionsPagerAdapter.getRegisteredFragment(viewPager.getCurrentItem()));
                break;
        }
    }

    public void updateSearchResults() {
        updateShowOnMap(sectionsPagerAdapter.getRegisteredFragment(viewPager.getCurrentItem()));
    }

    /**
     * A null fragment leaves the button unchanged. Otherwise it is shown when the tab has items
     * and hidden when it has none.
     */
    private void updateShowOnMap(final PoiSearchResultListFragment fragment) {
        if (fragment != null) {
            if (fragment.hasItems()) {
                fabShowOnMap.show();
            } else {
                fabShowOnMap.hide();
            }
        }
    }

    private void showOnMap() {
        final PoiSearchResultListFragment fragment = sectionsPagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());

        if (fragment == null) return;

        final List<Place> items = fragment.getItems();

        // With null or empty results nothing happens: no success flag, no tracking, no map
        // activity.
        if (items != null && !items.isEmpty()) {
            fragment.setSuccessful();

            // One annotation per place, in list order, with the capacity preset to the result
            // count.
            final ArrayList<PlaceAnnotation> graphics = new ArrayList<PlaceAnnotation>(items.size());
            for (final Place place : items) {
                graphics.add(new PlaceAnnotation(place));
            }

            TrackingManager.getInstance().tagEvent("In_map_search_show_on_map",
                    fragment.getGenericSearchTrackingAttrs());
            // The map id comes from the current tab and may be null (see `getSearchedMapId`).
            startActivity(MapActivity.getShowPoiPinsIntent(getInGuideSearchActivity(), getSearchedMapId(), graphics));
        }
    }

    public Integer getSearchedMapId() {
        final PoiSearchResultListFragment fragment = sectionsPagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
        // Returns null when the current tab has no registered fragment.
        return fragment != null ? fragment.getSearchedMapId() : null;
    }

    private PoiSearchActivity getInGuideSearchActivity() {
        return (PoiSearchActivity) (getLifecycleActivity());
    }

    public void setSearchQuery(final String searchQuery) {
        this.searchQuery = searchQuery;
        // Only registered tabs are updated. Tabs created later get the stored query through
        // `getItem`.
        for (int i = 0 ; i < sectionsPagerAdapter.getCount() ; i++) {
            final PoiSearchResultListFragment f = sectionsPagerAdapter.getRegisteredFragment(i);
            if (f != null) {
                f.setSearchQuery(searchQuery);
            }
        }
    }

    /**
     * `getItem` does not pass the forced map id to new tabs, so a tab created after this call
     * receives the value only through a later call here.
     */
    public void setForcedMapId(final Integer forcedMapId) {
        this.forcedMapId = forcedMapId;
        for (int i = 0 ; i < sectionsPagerAdapter.getCount() ; i++) {
            final PoiSearchResultListFragment f = sectionsPagerAdapter.getRegisteredFragment(i);
            if (f != null) {
                f.setForcedMapId(forcedMapId);
            }
        }
    }

    public void setVisibleMapBounds(final BoundingBox visibleMapBounds) {
        this.visibleMapBounds = visibleMapBounds;
        for (int i = 0 ; i < sectionsPagerAdapter.getCount() ; i++) {
            final PoiSearchResultListFragment f = sectionsPagerAdapter.getRegisteredFragment(i);
            if (f != null) {
                f.setVisibleMapBounds(visibleMapBounds);
            }
        }
    }

    /**
     * Resets only the registered tabs. The query, map id and bounds stored in this fragment keep
     * their values.
     */
    public void reset() {
        for (int i = 0 ; i < sectionsPagerAdapter.getCount() ; i++) {
            final PoiSearchResultListFragment f = sectionsPagerAdapter.getRegisteredFragment(i);
            if (f != null) {
                f.reset();
            }
        }
    }

    /**
     * Only the currently shown tab is asked to track. Nothing is tracked if that tab is
     * unregistered.
     */
    public void trackUnsuccessfulSearchIfNotSuccessful(final String searchedCallAd) {
        final PoiSearchResultListFragment fragment = sectionsPagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
        if (fragment == null) return;
        fragment.trackUnsuccessfulSearchIfNotSuccessful(searchedCallAd);
    }

    /**
     * Inverse of `tabIndexToSearchMode`: LOCAL, REGION and WORLDWIDE map to 0, 1 and 2.
     */
    private int searchModeToTabIndex(final PoiSearchActivity.SearchMode searchMode) {
        switch (searchMode) {
            case LOCAL:
                return 0;
            case REGION:
                return 1;
            case WORLDWIDE:
                return 2;
            default:
                throw new RuntimeException("SearchMode not handled in switch statement!");
        }
    }

    /**
     * For example, 1 gives REGION. Any index outside 0 to 2 throws.
     */
    private PoiSearchActivity.SearchMode tabIndexToSearchMode(final int tabIndex) {
        switch (tabIndex) {
            case 0:
                return PoiSearchActivity.SearchMode.LOCAL;
            case 1:
                return PoiSearchActivity.SearchMode.REGION;
            case 2:
                return PoiSearchActivity.SearchMode.WORLDWIDE;
            default:
                throw new RuntimeException("tabIndex not handled in switch statement!");
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (int i = 0 ; i < registeredFragments.size() ; i++) {
            registeredFragments.get(i).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Built on the child fragment manager, so the tab fragments belong to this fragment rather
     * than to the activity.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Guide app builds show two tabs, LOCAL and REGION, so WORLDWIDE is never created
            // there.
            return ElbedorBuildConfig.isGuideApp() ? 2 : 3;
        }

        @Override
        public Fragment getItem(final int position) {
            // `FragmentPagerAdapter` calls this only when its manager has no fragment for the
            // position. Fragments restored after recreation bypass it and keep their own
            // arguments.
            return PoiSearchResultListFragment.newInstance(tabIndexToSearchMode(position), searchQuery, visibleMapBounds);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Super returns either a restored fragment or one from `getItem`. Registering here
            // covers both cases, which `getItem` alone would miss.
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // Unregistered before the superclass detaches it, so lookups no longer return this
            // fragment.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        PoiSearchResultListFragment getRegisteredFragment(final int position) {
            return (PoiSearchResultListFragment) registeredFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Titles use the same index-to-mode mapping as the tab contents, so each label matches
            // its list.
            final PoiSearchActivity.SearchMode searchMode = tabIndexToSearchMode(position);
            switch (searchMode) {
                case LOCAL:
                    return getResources().getString(R.string.search_local);
                case REGION:
                    return getResources().getString(R.string.search_region);
                case WORLDWIDE:
                    return getResources().getString(R.string.search_worldwide);
                default:
                    return "";
            }
        }
    }
}
