/*
 * Shows one level of a drill-down browser for downloadable maps: continents, countries, states,
 * categories, then maps, picked from the "mode" intent extra. Outside search, a CursorLoader
 * queries the content URI and a SimpleCursorAdapter binds the rows, with this class as ViewBinder
 * drawing flags, icons, sizes and alphabetical letter headers. Tapping a row builds a browse
 * intent for the next level, querying the provider to skip empty levels, and starts it for a
 * result; tapping a map starts its download and finishes the activity with RESULT_OK. In search
 * mode a background array adapter supplies AvailableMap items, and getCellView and
 * onCallableFinished render them. onAttach, onCreateView and onViewCreated must run in that order,
 * because each reads fields the previous one set.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.maps.AvailableMapsContract;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.activities.AllMapsActivity;
import com.elbedor.android.lib.ui.adapters.AvailableMapSearchAdapter;
import com.elbedor.android.lib.ui.adapters.BackgroundCallableArrayAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class AllMapsListFragment extends ElbedorFragment implements LoaderManager.LoaderCallbacks<Cursor>, SimpleCursorAdapter.ViewBinder,
        BackgroundCallableArrayAdapter.Listener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    public static final int NOTIFICATION_PROMO_ID = 1;
    /**
     * Queries shorter than this are never sent to MapManager; the search callable returns an empty
     * list, and the empty view keeps the "empty query" message.
     */
    private static final int MIN_MAP_SEARCH_CHARACTERS = 3;
    /**
     * A single loader id is enough because each instance loads at most one cursor.
     */
    private static final int LOADER_ID = 2;

    /**
     * This field and the param fields below are copied once from the hosting activity's intent in
     * onAttach, then read by the later lifecycle steps.
     */
    private String intentAction;
    private Mode mode;
    private boolean isSearch;
    private String paramMode;
    private String paramSearchAction;
    private String paramSearchQuery;
    private String paramParentName;
    private Uri paramContentUri;
    private String paramPromoText;
    private String paramMapDiscoverChannel;

    /**
     * Set per mode in onCreateView before initLoader, because onCreateLoader reads them to build
     * the CursorLoader.
     */
    private String[] loaderProjection = null; // Loader
    private Uri loaderContentUri = null; // Loader
    private String loaderSortOrder = null; // Loader

    /**
     * Holds a SimpleCursorAdapter in browse modes or an AvailableMapSearchAdapter in search, so
     * cursor-only and callable-only calls are guarded with instanceof.
     */
    private BaseAdapter mAdapter;
    private ListView listView;
    private TextView tvEmpty;
    private TextView tvSearchHeader;

    // caches
    private List<Integer> downloadedMapIds;
    /**
     * Both caches are created lazily; the downloaded-id list is filled once per fragment instance
     * and not refreshed afterwards, while the size map gains an entry on every size binding.
     */
    private Map<Integer, AvailableMap.AvailableMapSizeHelper> mapSizesCache;

    /**
     * A constant's name travels as the "mode" string extra and is read back with valueOf, so
     * renaming a constant breaks intents built with the old name.
     */
    public enum Mode {
        LISTCONTINENTS, LISTCOUNTRIES, LISTSTATES, LISTCATEGORIES, LISTAVAILABLEMAPS
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the context is an Activity; all extras are read here once, before any view
        // exists.
        intentAction = ((Activity)context).getIntent().getAction();
        paramMode = ((Activity)context).getIntent().getStringExtra("mode");
        paramSearchAction = ((Activity)context).getIntent().getStringExtra("action_key");
        paramSearchQuery = ((Activity)context).getIntent().getStringExtra("query");
        paramParentName = ((Activity)context).getIntent().getStringExtra("parent_name");
        // Null for the continent root, which takes its URI from the contract instead; deeper
        // levels get the URI their parent level built.
        paramContentUri = ((Activity)context).getIntent().getParcelableExtra("contentUri");
        paramPromoText = ((Activity)context).getIntent().getStringExtra("promotext");
        paramMapDiscoverChannel = ((Activity)context).getIntent().getStringExtra("download_map.discover_channel");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Falls back to the continent root when the launching intent carries no mode.
        mode = Mode.LISTCONTINENTS;
        if (paramMode != null) {
            mode = Mode.valueOf(paramMode);
        }

        // Search is detected by the "action_key" extra rather than the intent action, and it
        // forces the map-list layout whatever mode was passed.
        isSearch = Intent.ACTION_SEARCH.equals(paramSearchAction);
        if (isSearch) {
            mode = Mode.LISTAVAILABLEMAPS;
        }

        // mFrom and mTo pair by index, so one column may feed several views; setViewValue then
        // tells them apart by view id.
        int itemResId = 0;
        String[] mFrom = null;
        int[] mTo = null;
        switch (mode) {
            case LISTCONTINENTS:
                itemResId = R.layout.maps_continent_item;
                // The continent id feeds both the first-row padding spacer and the icon, for
                // example an id "EU" becomes the drawable name "continent_eu" in setViewValue.
                mFrom = new String[]{ "CONTINENTS.CONTINENT_ID", "CONTINENTS.CONTINENT_ID",
                        ContinentProjection.projection[ContinentProjection.NAME_LOCALIZED] };
                mTo = new int [] { R.id.view_maps_continent_item_padding,
                        R.id.maps_continent_item_icon,
                        R.id.maps_continent_item_label};
                // Loader
                loaderProjection = ContinentProjection.projection;
                // Continents are the root level, so their URI comes from the contract, not from
                // the intent.
                loaderContentUri = AvailableMapsContract.Continents.getContentUri();
                loaderSortOrder = AvailableMapsContract.Continents.getDefaultSortOrder();
                break;

            case LISTCOUNTRIES:
                itemResId = R.layout.maps_country_item;
                // The ISO code goes to the flag, and the localized name feeds the label, divider
                // and letter header; the latter two compare its first letter with the previous
                // row.
                mFrom = new String[] { "COUNTRIES.ISO_CODE",
                        CountryProjection.projection[CountryProjection.NAME_LOCALIZED],
                        CountryProjection.projection[CountryProjection.NAME_LOCALIZED],
                        CountryProjection.projection[CountryProjection.NAME_LOCALIZED] };
                mTo = new int [] { R.id.maps_country_item_flag,
                        R.id.maps_country_item_label, R.id.maps_country_item_divider, R.id.maps_country_item_header };
                // Loader
                loaderProjection = CountryProjection.projection;
                // Country, state, category and map levels query exactly the URI their parent level
                // put into the intent.
                loaderContentUri = paramContentUri;
                loaderSortOrder = AvailableMapsContract.Countries.getDefaultSortOrder();
                break;

            case LISTSTATES:
                itemResId = R.layout.maps_state_item;
                mFrom = new String[] { StateProjection.projection[StateProjection.NAME_LOCALIZED],
                        StateProjection.projection[StateProjection.NAME_LOCALIZED] };
                mTo = new int [] {R.id.view_maps_state_item_padding, R.id.maps_state_item_label };
                // Loader
                loaderProjection = StateProjection.projection;
                loaderContentUri = paramContentUri;
                loaderSortOrder = AvailableMapsContract.States.getDefaultSortOrder();
                break;

            case LISTCATEGORIES:
                itemResId = R.layout.maps_type_item;
                mFrom = new String[] { CategoryProjection.projection[CategoryProjection.NAME_LOCALIZED] };
                mTo = new int [] { R.id.maps_type_item_name };
                // Loader
                loaderProjection = CategoryProjection.projection;
                loaderContentUri = paramContentUri;
                loaderSortOrder = AvailableMapsContract.Categories.getDefaultSortOrder();
                break;

            case LISTAVAILABLEMAPS:
                itemResId = R.layout.maps_map_item;
                // MAP_ID feeds the size view and the icon; the size binder ignores the column
                // index it is given and reads the id and both size columns by projection index.
                mFrom = new String[] {
                        AvailableMapProjection.projection[AvailableMapProjection.NAME_LOCALIZED],
                        AvailableMapProjection.projection[AvailableMapProjection.COUNTRY_NAME_LOCALIZED],
                        "MAPS.MAP_ID",
                        AvailableMapProjection.projection[AvailableMapProjection.WIKI_ARTICLE_LOCALIZED],
                        "MAPS.MAP_ID",
                        AvailableMapProjection.projection[AvailableMapProjection.NAME_LOCALIZED],
                        AvailableMapProjection.projection[AvailableMapProjection.NAME_LOCALIZED]
                };
                mTo = new int [] { R.id.maps_map_item_map_name, R.id.maps_map_item_country, R.id.maps_map_item_size,
                        R.id.maps_map_item_articles_count, R.id.maps_map_item_icon, R.id.maps_map_item_divider,
                        R.id.maps_map_item_header };
                // Loader
                loaderProjection = AvailableMapProjection.projection;
                loaderContentUri = paramContentUri;
                loaderSortOrder = AvailableMapsContract.AvailableMaps.getDefaultSortOrder();
                Logger.d("AllMapsListFragment.onCreateView", "content uri: " + loaderContentUri);
                break;

            default:
                // Any constant added to Mode needs a case here, or view creation fails.
                throw new IllegalStateException();
        }

        if (isSearch) {
            // Search starts no loader, so onLoadFinished never fills this adapter;
            // updateSearchQuery installs the background callable instead.
            mAdapter = new AvailableMapSearchAdapter(getLifecycleActivity().getApplicationContext(), itemResId, this);
            updateSearchQuery(paramSearchQuery);
        } else {
            /* The list adapter for the listview. */
            mAdapter = new SimpleCursorAdapter(getLifecycleActivity().getApplicationContext(), itemResId, null, mFrom,
                    mTo, 2);
            ((SimpleCursorAdapter) mAdapter).setViewBinder(this);
            // initLoader reuses a loader already registered under this id, for example after a
            // configuration change, and otherwise calls onCreateLoader with the fields set above.
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }

        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_allmaps, parent, false);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        // The title is set only here, because it depends on the mode resolved above.
        getLifecycleActivity().setTitle(getActionBarTitle());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.v("AllMapsListFragment.onViewCreated", "action:" + intentAction);

        // Headers are added before setAdapter below. The "all maps" header shifts cursor rows by
        // one and reports id -1, which onItemClick relies on.
        if(mode == Mode.LISTCATEGORIES) {
            listView.addHeaderView(getLifecycleActivity().getLayoutInflater().inflate(R.layout.maps_type_item_allmaps, null));
        }

        // The result-count header is kept in tvSearchHeader so onCallableFinished can write the
        // count into it.
        if(mode == Mode.LISTAVAILABLEMAPS && isSearch) {
            View headerView = getLifecycleActivity().getLayoutInflater().inflate(R.layout.maps_header, null);
            tvSearchHeader = (TextView) headerView.findViewById(R.id.tv_maps_header);
            listView.addHeaderView(headerView);
        }

        super.onViewCreated(view, savedInstanceState);
        tvEmpty = view.findViewById(R.id.tvEmpty);
        // The empty view appears whenever the adapter has no rows, with text changed later by
        // onCallableFinished in search.
        listView.setEmptyView(tvEmpty);
        if (isSearch) {
            tvEmpty.setText(getResources().getString(R.string.no_maps_found_search_empty_query));
        }

        // A suggestion click carries the map id as the last URI segment and starts the download at
        // once; a non-numeric segment makes parseInt throw.
        if ("com.elbedor.availablemapssuggestionclick".equals(intentAction)) {
            startMapDownload(Integer.parseInt(paramContentUri.getLastPathSegment()));
        }

        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // paramPromoText is never cleared, so the dialog appears on every resume, including on
        // return from a child level.
        if (StringHelper.isNotEmpty(paramPromoText)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
            // The OK listener does nothing; the dialog's default dismissal closes it.
            builder.setMessage(paramPromoText).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Deeper levels show the parent name given by the caller, which is null if the intent lacked
     * "parent_name".
     */
    public String getActionBarTitle() {
        switch (mode) {
            case LISTCONTINENTS:
                return getString(R.string.drawer_browse_by_country);

            case LISTCOUNTRIES:
            case LISTSTATES:
            case LISTCATEGORIES:
            case LISTAVAILABLEMAPS:
                return paramParentName;

            default:
                return "";
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        switch (mode) {
            case LISTCONTINENTS: {
                // Continent, country and state lists have no header rows, so the click position
                // equals the cursor row.
                Cursor cursor = ((SimpleCursorAdapter) mAdapter).getCursor();
                cursor.moveToPosition(position);
                // Index 0 is the _id alias, which holds the same value as the CONTINENT_ID column.
                int continentId = cursor.getInt(ContinentProjection.ID);

                Intent intent = AllMapsActivity.getBrowseIntent(getLifecycleActivity(), "country_list",
                        AvailableMapsContract.Continents.buildCountriesUri(continentId),
                        Mode.LISTCOUNTRIES.name(), cursor.getString(ContinentProjection.NAME_LOCALIZED));
                startForResult(intent);
                break;
            }

            case LISTCOUNTRIES: {
                Cursor cursor = ((SimpleCursorAdapter) mAdapter).getCursor();
                cursor.moveToPosition(position);

                // The continent id is parsed from this level's own URI and combined with the
                // clicked country to build all three candidate child URIs; the helper opens the
                // first level that has content.
                int continentId = AvailableMapsContract.Continents.getId(loaderContentUri);
                int countryId = cursor.getInt(CountryProjection.ID);
                Uri statesUri = AvailableMapsContract.Continents.buildCountriesStatesUri(continentId, countryId);
                Uri catsUri = AvailableMapsContract.Continents.buildCountriesCategoriesUri(continentId, countryId);
                Uri mapsUri = AvailableMapsContract.Continents.buildCountriesAvailableMapsUri(continentId, countryId);

                Intent intent = goToStatesOrCategoriesOrAvailableMaps(
                        "country_list",
                        cursor.getString(CountryProjection.NAME_LOCALIZED),
                        statesUri,
                        catsUri,
                        mapsUri);
                startForResult(intent);
                break;
            }

            case LISTSTATES: {
                Cursor cursor = ((SimpleCursorAdapter) mAdapter).getCursor();
                cursor.moveToPosition(position);

                // Both parent ids come from this level's URI, so it must be the nested
                // continent/country URI built one level up.
                int continentId = AvailableMapsContract.Continents.getId(loaderContentUri);
                int countryId = AvailableMapsContract.Continents.getCountryId(loaderContentUri);
                int stateId = cursor.getInt(StateProjection.ID);
                Uri catsUri = AvailableMapsContract.Continents.buildCountriesStatesCategoriesUri(continentId, countryId, stateId);
                Uri mapsUri = AvailableMapsContract.Continents.buildCountriesStatesAvailableMapsUri(continentId, countryId, stateId);

                Intent intent = goToCategoriesOrAvailableMaps(
                        "country_list",
                        cursor.getString(StateProjection.NAME_LOCALIZED),
                        catsUri,
                        mapsUri);
                startForResult(intent);
                break;
            }

            case LISTCATEGORIES: {
                Logger.v("AllMapsListFragment.onListItemClick", " clicked on map type " + position + " id: " + id);

                int continentId = AvailableMapsContract.Continents.getId(loaderContentUri);
                int countryId = AvailableMapsContract.Continents.getCountryId(loaderContentUri);
                int stateId = AvailableMapsContract.Continents.getStateId(loaderContentUri);

                String title = paramParentName;
                Uri mapsUri;

                // A ListView header reports id -1, so id > 0 means a real category row; a category
                // row whose _id is 0 or less would be treated as the "all maps" header.
                if (id > 0) {
                    Cursor cursor = ((SimpleCursorAdapter) mAdapter).getCursor();
                    // the list has an "all maps" header row, so cursor rows are shifted by one
                    cursor.moveToPosition(position - 1);
                    int categoryId = cursor.getInt(CategoryProjection.ID);
                    title = getString(R.string.browse_title_type_in_country,
                            cursor.getString(CategoryProjection.NAME_LOCALIZED),
                            paramParentName);
                    // A non-negative stateId selects the state-level URI, otherwise the
                    // country-level one is used.
                    mapsUri = (stateId >= 0) ?
                            AvailableMapsContract.Continents.buildCountriesStatesCategoriesAvailableMapsUri( continentId, countryId, stateId, categoryId) :
                            AvailableMapsContract.Continents.buildCountriesCategoriesAvailableMapsUri( continentId, countryId, categoryId);
                } else {
                    mapsUri= (stateId >= 0) ?
                            AvailableMapsContract.Continents.buildCountriesStatesAvailableMapsUri(continentId, countryId, stateId) :
                            AvailableMapsContract.Continents.buildCountriesAvailableMapsUri(continentId, countryId);
                }

                Intent intent = AllMapsActivity.getBrowseIntent(getLifecycleActivity(), "country_list",
                        mapsUri, Mode.LISTAVAILABLEMAPS.name(), title);
                startForResult(intent);
                break;
            }

            case LISTAVAILABLEMAPS:
                // Browse rows carry MAPS.MAP_ID as _id; the long is narrowed to int for
                // MapManager.
                startMapDownload((int) id);
                break;

            default:
                break;
        }
    }

    /**
     * Queries the states URI synchronously on the click: any row opens the state list, otherwise
     * categories or maps are tried. A null cursor counts as no states, and the finally block
     * closes the cursor on both paths.
     */
    private Intent goToStatesOrCategoriesOrAvailableMaps( String actionString, String title, Uri queryUri, Uri queryUri1, Uri queryUri2 ) {
        Cursor cur = getContext().getContentResolver().query(queryUri,
                new String[] { "STATES.STATE_ID_NUMERICAL" }, null, null, null);
        try {
            if (cur != null && cur.moveToFirst()) {
                return AllMapsActivity.getBrowseIntent(getLifecycleActivity(), actionString,
                        queryUri, Mode.LISTSTATES.name(), title);
            } else {
                return goToCategoriesOrAvailableMaps( actionString, title, queryUri1, queryUri2);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    private Intent goToCategoriesOrAvailableMaps(String actionString, String title, Uri queryUri1, Uri queryUri2) {
        Cursor cur = getContext().getContentResolver().query(queryUri1, new String[]{ "CATEGORIES.CATEGORY_ID" }, null, null, null);

        try {
            // A list with a single category adds nothing, so it takes more than one category row
            // to open the category list; one or zero go straight to the maps list.
            if (cur != null && cur.getCount() > 1) {
                return AllMapsActivity.getBrowseIntent(getLifecycleActivity(), actionString,
                        queryUri1, AllMapsListFragment.Mode.LISTCATEGORIES.name(), title);
            }

            return AllMapsActivity.getBrowseIntent(getLifecycleActivity(), actionString,
                    queryUri2, AllMapsListFragment.Mode.LISTAVAILABLEMAPS.name(), title);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    @Override
    public String getScreenName() {
        // Appends a mode suffix to the base name, for example "_Countries" for a country list.
        String screenName = super.getScreenName();

        switch (mode) {
            case LISTCONTINENTS:
                screenName += "_Continents";
                break;

            case LISTCOUNTRIES:
                screenName += "_Countries";
                break;

            case LISTSTATES:
                screenName += "_States";
                break;

            case LISTCATEGORIES:
                screenName += "_MapTypes";
                break;

            case LISTAVAILABLEMAPS:
                screenName += "_Maps";
                break;
        }

        return screenName;
    }

    private void startMapDownload(int mapId) {

        // Ids of zero or less come from a missing or bad id and start nothing.
        if (mapId <= 0) {
            /*
             * The id was not passed in properly.
             */
            return;
        }

        final Activity activity = getLifecycleActivity();
        // The activity is null once the fragment is detached, so no download starts then.
        if(activity == null) return;
        MapManager.getInstance().startMapDownload(activity, mapId, paramMapDiscoverChannel, new MapManager.StartMapDownloadListener() {
            @Override
            public void onMapDownloadStarted(AvailableMap map, boolean checkAgain, boolean checkAgainInWifi) {
                // Ends the browse screen with RESULT_OK once the download starts, unless the
                // activity is already finishing.
                if(!activity.isFinishing()) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }
        });
    }

    private void startForResult( Intent intent ) {
        // Started from the activity rather than the fragment, so results reach the activity's
        // onActivityResult with request code 111.
        getLifecycleActivity().startActivityForResult(intent, 111);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection is given, so every row under the URI is loaded in the contract's default
        // order.
        return new CursorLoader(getLifecycleActivity(), loaderContentUri, loaderProjection, null, null, loaderSortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Logger.d("AllMapsListFragment.onLoadFinished", "cursor.count " + (data == null ? "null" : data.getCount()));
        // swapCursor leaves the old cursor open, which suits CursorLoader because the loader owns
        // and closes its cursors.
        if (mAdapter instanceof SimpleCursorAdapter) {
            ((SimpleCursorAdapter) mAdapter).swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.d("AllMapsListFragment.onLoaderReset");
        if (mAdapter instanceof SimpleCursorAdapter) {
            ((SimpleCursorAdapter) mAdapter).swapCursor(null);
        }
    }

    @Override
    public void onCallableFinished() {
        Logger.d("AllMapsListFragment.onCallableFinished");
        // The background search can finish after the fragment is detached, or before onViewCreated
        // has set the header, so both cases are skipped.
        if (isSearch && tvSearchHeader != null && isAdded() && !isDetached()) {
            tvSearchHeader.setText(getResources().getQuantityString(R.plurals.searchResultGuides, mAdapter.getCount(),
                    mAdapter.getCount()));
            // For example "ab" (2 characters) keeps the "empty query" text because no search ran,
            // while "abc" with no results shows "no maps found".
            tvEmpty.setText(paramSearchQuery != null && paramSearchQuery.length() >= MIN_MAP_SEARCH_CHARACTERS ? R.string.no_maps_found_search : R.string.no_maps_found_search_empty_query);
        }
    }

    @Override
    public View getCellView(int position, View convertView, ViewGroup parent) {
        // Builds search rows from the same layout as browse map rows, filling them from
        // AvailableMap objects instead of cursor columns.
        Context context = getContext();
        // A ViewHolder keeps references to children views to avoid
        // unneccessary calls to findViewById() on each row.
        AvMapViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no
        // need
        // to re-inflate it. We only inflate a new View when the convertView
        // supplied
        // by ListView is null.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.maps_map_item, parent, false);

            // Creates a ViewHolder and store references to the children
            // views
            // we want to bind data to.
            holder = new AvMapViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.maps_map_item_map_name);
            holder.country = (TextView) convertView.findViewById(R.id.maps_map_item_country);
            holder.size = (TextView) convertView.findViewById(R.id.maps_map_item_size);
            holder.articleCount = (TextView) convertView.findViewById(R.id.maps_map_item_articles_count);
            holder.icon = (ImageView) convertView.findViewById(R.id.maps_map_item_icon);
            holder.divider = convertView.findViewById(R.id.maps_map_item_divider);
            holder.header = (TextView) convertView.findViewById(R.id.maps_map_item_header);

            // Bind the ViewHolder object to the tag so it's easy to retrieve
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews
            holder = (AvMapViewHolder) convertView.getTag();
        }

        Object item = mAdapter.getItem(position);

        if (item instanceof AvailableMap) {
            AvailableMap map = (AvailableMap) item;
            updateMapNameView(holder.name, map.getNameLocalized());
            updateCountrynameView(holder.country, map.getCountryNameLocalized());
            updateSizeView(holder.size, map.getMapId(), map.getSizeHelper());
            updateArticleCountView(holder.articleCount, map.getWikiArticleLocalized());
            updateIconView(holder.icon, map.getMapId());
            // Search results have no letter grouping, so divider and header stay hidden.
            holder.divider.setVisibility(View.GONE);
            holder.header.setVisibility(View.GONE);
            return convertView;
        } else {
            // Only AvailableMap items are rendered; any other item yields no view.
            return null;
        }
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        if (view.getId() == R.id.maps_country_item_flag) {
            ImageView iv = (ImageView) view;
            // For example ISO code "DE" looks up drawable "flag_de", with a placeholder when no
            // such drawable exists.
            String name = "flag_" + cursor.getString(columnIndex).toLowerCase();
            iv.setImageResource(ResourcesHelper.getDrawableResource(getLifecycleActivity(), name, R.drawable.ic_placeholder));
            return true;
        } else if (view.getId() == R.id.maps_map_item_size) {
            updateSizeView((TextView) view, cursor.getInt(AvailableMapProjection.ID),
                    new AvailableMap.AvailableMapSizeHelper(cursor.getLong(AvailableMapProjection.DOWNLOAD_SIZE_LOCALIZED),cursor.getLong(AvailableMapProjection.WIKI_DOWNLOAD_SIZE_LOCALIZED)));
            return true;
        } else if (view.getId() == R.id.maps_map_item_country) {
            updateCountrynameView((TextView) view, cursor.getString(columnIndex));
            return true;
        } else if (view.getId() == R.id.maps_map_item_articles_count) {
            updateArticleCountView((TextView) view, cursor.getInt(columnIndex));
            return true;
        } else if (view.getId() == R.id.maps_map_item_icon) {
            updateIconView((ImageView) view, cursor.getInt(columnIndex));
            return true;
        } else if (view.getId() == R.id.view_maps_state_item_padding) {
            // These padding branches do not return true, so the default binding still runs on the
            // spacer after it may have been made visible.
            if (cursor.isFirst()) {
                view.setVisibility(View.VISIBLE);
            }
        } else if (view.getId() == R.id.view_maps_continent_item_padding) {
            if (cursor.isFirst()) {
                view.setVisibility(View.VISIBLE);
            }
        } else if (view.getId() == R.id.maps_continent_item_icon) {
            ImageView iv = (ImageView) view;
            String name = "continent_" + cursor.getString(columnIndex).toLowerCase();
            iv.setImageResource(ResourcesHelper.getDrawableResource(CityMaps2GoApplication.get(), name, R.drawable.ic_placeholder));
            return true;
        } else if (view.getId() == R.id.maps_country_item_divider) {
            // The divider shows only where a new letter group starts, and never on the first row.
            view.setVisibility(getHeaderString(cursor, columnIndex).equals("") || cursor.isFirst() ? View.GONE : View.VISIBLE);
            return true;
        } else if (view.getId() == R.id.maps_country_item_header) {
            String s = getHeaderString(cursor, columnIndex);
            if (!s.equals("")) {
                ((TextView) view).setText(s);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        } else if (view.getId() == R.id.maps_map_item_divider) {
            int position = cursor.getPosition();
            String s = getHeaderString(cursor, AvailableMapProjection.NAME_LOCALIZED);
            // In search the divider is hidden on every row but position 0; otherwise it follows
            // the country rule above.
            view.setVisibility((isSearch && position != 0) || s.equals("") || cursor.isFirst() ? View.GONE : View.VISIBLE);
            return true;
        } else if (view.getId() == R.id.maps_map_item_header) {
            String s = getHeaderString(cursor, AvailableMapProjection.NAME_LOCALIZED);
            // Letter headers are never shown in search.
            if (!isSearch && !s.equals("")) {
                ((TextView) view).setText(s);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        return false;
    }

    private void updateMapNameView(TextView tv, String mapName) {
        tv.setText(mapName);
    }

    private void updateCountrynameView(TextView tv, String countryName) {
        // Prefixed with ", " so the country follows the map name on the same line.
        tv.setText(", " + countryName);
    }

    private void updateSizeView(TextView tv, int mapId, AvailableMap.AvailableMapSizeHelper availableMapSizeHelper) {
        // The size shown depends on the preference, total map-plus-wiki size or map size alone,
        // and the helper is cached by map id either way.
        if (PreferenceHelper.getInstance(getLifecycleActivity()).isDownloadWikiAlongWithMapEnabled()) {
            tv.setText(", " + availableMapSizeHelper.getTotalSizeMB());
        } else {
            tv.setText(", " + availableMapSizeHelper.getMapSizeMB());
        }
        getMapSizes().put(mapId, availableMapSizeHelper);
    }

    /**
     * Integer lets a null count from a search result show as zero articles; cursor values arrive
     * autoboxed.
     */
    private void updateArticleCountView(TextView tv, Integer articleCount) {
        if (articleCount == null) {
            articleCount = 0;
        }
        tv.setText(getResources().getQuantityString(R.plurals.searchResultArticles, articleCount, articleCount));
    }

    private void updateIconView(ImageView iv, int mapId) {
        // The id list is built once, so a map downloaded while this fragment lives keeps the
        // download icon until the fragment is recreated.
        if (getDownloadedMapIds().contains(mapId)) {
            iv.setImageResource(R.drawable.ic_downloaded_map);
        } else {
            iv.setImageResource(R.drawable.ic_download);
        }
    }

    /**
     * Returns the row's uppercase first letter when it differs from the previous row's, "" when it
     * matches; for example "Athens", "Berlin", "Bonn" give "A", "B", "". On the first row
     * moveToPrevious fails and moveToFirst restores it, returning its letter. An exception such as
     * a null or empty name also falls back to the first row's letter, and "A" comes only from an
     * empty cursor.
     */
    private String getHeaderString(Cursor cursor, int nameIndex) {
        try {
            String char0 = cursor.getString(nameIndex).toUpperCase().substring(0, 1);
            if (cursor.moveToPrevious()) {
                String char1 = cursor.getString(nameIndex).toUpperCase().substring(0, 1);
                cursor.moveToNext();
                if (char0.equals(char1)) {
                    return "";
                } else {
                    return char0;
                }
            }
        } catch (Exception e) {
            // ignored; falls back to the first row below
        }
        if (cursor.moveToFirst()) {
            return cursor.getString(nameIndex).toUpperCase().substring(0, 1);
        }
        return "A";
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Stores the query for onCallableFinished and, only for the search adapter, installs a
     * callable that captures the query.
     */
    public void updateSearchQuery(final String query) {
        paramSearchQuery = query;

        if (mAdapter instanceof BackgroundCallableArrayAdapter) {
            BackgroundCallableArrayAdapter backgroundCallableAdapter = (BackgroundCallableArrayAdapter) mAdapter;
            backgroundCallableAdapter.setCallable(new Callable<Collection<? extends AvailableMap>>() {
                @Override
                public Collection<AvailableMap> call() throws Exception {
                    // Short or null queries return an empty list without calling MapManager.
                    if (query == null || query.length() < MIN_MAP_SEARCH_CHARACTERS) {
                        return new ArrayList<>();
                    } else {
                        return MapManager.getInstance().searchForAvailableMaps(query);
                    }
                }
            });
        }
    }

    private AllMapsActivity getAllMapsActivity() {
        return (AllMapsActivity) getLifecycleActivity();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any change of scroll state closes the soft keyboard; the activity is null after detach.
        if(getAllMapsActivity() != null) getAllMapsActivity().closeKeyboard();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    /**
     * The first call asks MapManager for installed maps and keeps only their ids.
     */
    public List<Integer> getDownloadedMapIds() {
        if (downloadedMapIds == null) {
            downloadedMapIds = new ArrayList<>();
            for (DownloadedMap downloadedMap : MapManager.getInstance().getInstalledDownloadedMaps()) {
                downloadedMapIds.add(downloadedMap.getMapId());
            }
        }
        return downloadedMapIds;
    }

    public Map<Integer, AvailableMap.AvailableMapSizeHelper> getMapSizes() {
        if (mapSizesCache == null) {
            mapSizesCache = new HashMap<>();
        }
        return mapSizesCache;
    }

    // helper for the above cells view holder
    private static class AvMapViewHolder {
        private TextView name;
        private TextView country;
        private TextView size;
        private TextView articleCount;
        private ImageView icon;
        private View divider;
        private TextView header;
    }

    /**
     * Column 0 is aliased to _id, which CursorAdapter needs; the index constants must match the
     * array order.
     */
    private interface ContinentProjection {
        String[] projection = { "CONTINENTS.CONTINENT_ID AS _id",
                "CONTINENTS.CONTINENT_ID",
                "CONTINENTS_name_localized" };

        int ID = 0;
        int NAME_LOCALIZED = 2;
    }

    private interface CountryProjection {
        String[] projection = {
                "COUNTRIES.COUNTRY_ID AS _id", "COUNTRIES.COUNTRY_ID", "COUNTRIES_name_localized",
                "COUNTRIES.ISO_CODE" };

        int ID = 0;
        int NAME_LOCALIZED = 2;
        int ISO_CODE = 3;
    }

    private interface StateProjection {
        String[] projection = {
                "STATES.STATE_ID_NUMERICAL AS _id",
                "STATES.STATE_ID_NUMERICAL",
                "STATES_name_localized" };

        int ID = 0;
        int NAME_LOCALIZED = 2;
    }

    private interface CategoryProjection {
        String[] projection = {
                "CATEGORIES.CATEGORY_ID AS _id",
                "CATEGORIES.CATEGORY_ID",
                "CATEGORIES_name_localized" };

        int ID = 0;
        int NAME_LOCALIZED = 2;
    }

    /**
     * The index constants below follow the array positions, not the declaration order, for example
     * COUNTRY_NAME_LOCALIZED is 6, the last entry.
     */
    private interface AvailableMapProjection {
        String[] projection = {
                "MAPS.MAP_ID AS _id",
                "MAPS.MAP_ID",
                "MAPS_name_localized",
                "MAPS_wiki_article_localized",
                "MAPS_download_size_localized",
                "MAPS_wiki_download_size_localized",
                "COUNTRIES_name_localized"
        };
        int ID = 0;
        int NAME_LOCALIZED = 2;
        int COUNTRY_NAME_LOCALIZED = 6;
        int WIKI_ARTICLE_LOCALIZED = 3;
        int DOWNLOAD_SIZE_LOCALIZED = 4;
        int WIKI_DOWNLOAD_SIZE_LOCALIZED = 5;
    }
}
