package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.PoiSearchCategoriesFragment;
import com.elbedor.android.lib.ui.fragments.PoiSearchPagerFragment;
import com.elbedor.android.lib.ui.fragments.PoiSearchResultListFragment;

/**
 * The POI search: without a query it shows the top categories, with a query the results of the local, region and
 * worldwide search (one tab each) around the visible map bounds.
 */
public class PoiSearchActivity extends ElbedorActivity implements PoiSearchResultListFragment.SearchResultsChangedListener {

    public enum SearchMode {
        LOCAL, REGION, WORLDWIDE
    }

    private static final String EXTRA_QUERY = "EXTRA_QUERY";
    private static final String EXTRA_FORCED_MAP_ID = "EXTRA_FORCED_MAP_ID";
    private static final String EXTRA_VISIBLE_MAP_BOUNDS = "EXTRA_VISIBLE_MAP_BOUNDS";
    private static final String EXTRA_HINT = "EXTRA_HINT";
    private static final String EXTRA_CAME_FROM = "EXTRA_CAME_FROM";

    private static final String FRAGMENT_TAG_PAGER = "poi_search_pager";
    private static final String FRAGMENT_TAG_CATEGORIES = "poi_search_categories";

    private static final int REQUEST_PLACE_SCREEN = 101;
    private static final int REQUEST_OFFLINE_SEARCH_NO_MAP = 102;

    private SearchView searchView;
    private TabLayout tabLayout;
    private View categoriesContainer;
    private View resultsContainer;
    private PoiSearchPagerFragment pagerFragment;

    private String initialQuery;
    private Integer forcedMapId;
    private BoundingBox visibleMapBounds;
    private String currentQuery;
    private boolean pagerBound;

    public static Intent getSearchIntent(Context context, String query, Integer forcedMapId, BoundingBox visibleMapBounds,
                                         String hint, String cameFrom) {
        Intent intent = new Intent(context, PoiSearchActivity.class);
        if (query != null) {
            intent.putExtra(EXTRA_QUERY, query);
        }
        if (forcedMapId != null) {
            intent.putExtra(EXTRA_FORCED_MAP_ID, forcedMapId.intValue());
        }
        intent.putExtra(EXTRA_VISIBLE_MAP_BOUNDS, visibleMapBounds);
        intent.putExtra(EXTRA_HINT, hint);
        intent.putExtra(EXTRA_CAME_FROM, cameFrom);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_poi_search);

        Intent intent = getIntent();
        Bundle state = savedInstanceState != null ? savedInstanceState : intent.getExtras();
        if (state != null && state.containsKey(EXTRA_FORCED_MAP_ID)) {
            forcedMapId = state.getInt(EXTRA_FORCED_MAP_ID);
        }
        visibleMapBounds = intent.getParcelableExtra(EXTRA_VISIBLE_MAP_BOUNDS);
        if (savedInstanceState == null) {
            initialQuery = intent.getStringExtra(EXTRA_QUERY);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        searchView = findViewById(R.id.sv_poi_search);
        searchView.setIconifiedByDefault(false);
        String hint = intent.getStringExtra(EXTRA_HINT);
        if (hint != null) {
            searchView.setQueryHint(hint);
        }
        DeviceHelper.styleSearchView(searchView, this);

        tabLayout = findViewById(R.id.tl_poi_search_tabs);
        categoriesContainer = findViewById(R.id.fl_poi_search_categories);
        resultsContainer = findViewById(R.id.fl_poi_search_results);

        FragmentManager fragmentManager = getSupportFragmentManager();
        pagerFragment = (PoiSearchPagerFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG_PAGER);
        if (pagerFragment == null) {
            pagerFragment = new PoiSearchPagerFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.fl_poi_search_categories, new PoiSearchCategoriesFragment(), FRAGMENT_TAG_CATEGORIES)
                    .add(R.id.fl_poi_search_results, pagerFragment, FRAGMENT_TAG_PAGER)
                    .commit();
        }

        if (savedInstanceState == null) {
            TrackingManager.getInstance().tagEvent(Const.EVENT_NAME_IN_MAP_SEARCH_OPEN, Const.EVENT_PARAM_NAME_CAME_FROM, intent.getStringExtra(EXTRA_CAME_FROM));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // the pager's views exist from here on, and the search field has its restored text
        if (!pagerBound && pagerFragment.getViewPager() != null) {
            pagerBound = true;
            pagerFragment.setVisibleMapBounds(visibleMapBounds);
            pagerFragment.setForcedMapId(forcedMapId);
            tabLayout.setupWithViewPager(pagerFragment.getViewPager());

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    closeKeyboard();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    onSearchQueryChanged(newText);
                    return true;
                }
            });

            if (initialQuery != null) {
                searchView.setQuery(initialQuery, false);
                initialQuery = null;
            } else {
                onSearchQueryChanged(searchView.getQuery().toString());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (forcedMapId != null) {
            outState.putInt(EXTRA_FORCED_MAP_ID, forcedMapId);
        }
    }

    private void onSearchQueryChanged(String query) {
        String trimmedQuery = query != null ? query.trim() : "";
        if (trimmedQuery.isEmpty()) {
            if (currentQuery != null) {
                pagerFragment.trackUnsuccessfulSearchIfNotSuccessful("manual_erase");
            }
            currentQuery = null;
            pagerFragment.setSearchQuery(null);
            categoriesContainer.setVisibility(View.VISIBLE);
            resultsContainer.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        } else {
            currentQuery = trimmedQuery;
            categoriesContainer.setVisibility(View.GONE);
            resultsContainer.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
            pagerFragment.setForcedMapId(forcedMapId);
            pagerFragment.setSearchQuery(trimmedQuery);
        }
    }

    public void closeKeyboard() {
        View view = getCurrentFocus();
        if (view == null) {
            view = searchView;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    public void searchForCategory(Category category) {
        searchView.setQuery(category.getLocalizedName(), true);
    }

    public void launchPlaceScreen(Place place) {
        startActivityForResult(PoiActivity.getDefaultIntent(this, place, null, PoiActivity.ScreenSource.SEARCH),
                REQUEST_PLACE_SCREEN);
    }

    public void launchOfflineSearchNoMapsScreen() {
        startActivityForResult(OfflineSearchNoMapActivity.getDefaultIntent(this, null), REQUEST_OFFLINE_SEARCH_NO_MAP);
    }

    @Override
    public void searchResultsChanged() {
        if (pagerFragment != null && pagerFragment.getViewPager() != null) {
            pagerFragment.updateSearchResults();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PLACE_SCREEN) {
            // let the result lists reload the opened place
            pagerFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_OFFLINE_SEARCH_NO_MAP) {
            if (resultCode == OfflineSearchNoMapActivity.RESULT_MAP_SELECTED && data != null
                    && data.hasExtra(OfflineSearchNoMapActivity.RESULT_EXTRA_SELECTED_MAP_ID)) {
                forcedMapId = data.getIntExtra(OfflineSearchNoMapActivity.RESULT_EXTRA_SELECTED_MAP_ID, 0);
                searchAgain();
            } else if (resultCode == OfflineSearchNoMapActivity.RESULT_RETRY) {
                searchAgain();
            } else {
                searchView.setQuery("", false);
            }
        }
    }

    /**
     * Searches the current query again (the list that found no map has reset its query).
     */
    private void searchAgain() {
        if (currentQuery != null) {
            pagerFragment.setForcedMapId(forcedMapId);
            pagerFragment.setSearchQuery(currentQuery);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (currentQuery != null) {
                pagerFragment.trackUnsuccessfulSearchIfNotSuccessful("up_button");
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (currentQuery != null) {
            pagerFragment.trackUnsuccessfulSearchIfNotSuccessful("back_button");
        }
        super.onBackPressed();
    }
}
