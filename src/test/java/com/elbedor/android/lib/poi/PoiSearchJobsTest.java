package com.elbedor.android.lib.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elbedor.android.lib.AppHost;
import com.elbedor.android.lib.ElbedorAppLaunchInit;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.common.search.SearchManager;
import com.elbedor.android.lib.common.search.SearchResultListener;
import com.elbedor.android.lib.common.search.callables.SearchCallable;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.AppLaunchActivity;
import com.elbedor.android.lib.ui.activities.OfflineSearchNoMapActivity;
import com.elbedor.android.lib.ui.activities.PoiSearchActivity;
import com.elbedor.android.lib.ui.activities.PoiSearchActivity.SearchMode;
import com.elbedor.android.lib.ui.activities.TopPoiActivity;
import com.elbedor.android.lib.ui.adapters.RecyclerAdapterWithHeader;
import com.elbedor.android.lib.ui.fragments.PoiSearchResultListFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import localserver.LocalServer;

/** POI search by words and categories (online, in a downloaded map, both), its pages, and the top places of a map. */
@RunWith(RobolectricTestRunner.class)
public class PoiSearchJobsTest {
    static final BoundingBox BERLIN = new BoundingBox(52.45, 13.25, 52.58, 13.50);

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        LocalServer.stop();
    }

    @Before
    public void start() {
        startApp();
    }

    /** a new process of the app, launched; the device has room for maps */
    static void startApp() {
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        AppHost.newProcess();
        Robolectric.buildActivity(AppLaunchActivity.class).setup();
        assertTrue("launch init", AppHost.idleUntil(() -> ElbedorAppLaunchInit.init(null) != null, 60));
    }

    /** downloads a map with its wiki of the UI language, as the app does (MapManager and its download service) */
    static DownloadedMap download(int mapId) {
        MapManager maps = MapManager.getInstance();
        assertTrue(maps.startMapDownload(RuntimeEnvironment.getApplication(), mapId, true, true, "test", true, true, null));
        assertTrue("downloaded", AppHost.idleUntil(() -> {
            DownloadedMap m = maps.getDownloadedMap(mapId);
            return m != null && m.getStatus() == DownloadedMap.Status.DOWNLOADED_UPTODATE && m.isWikiIsDownloadedLocalized();
        }, 60));
        return maps.getDownloadedMap(mapId);
    }

    static void deviceOffline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static List<String> names(List<Place> places) {
        List<String> names = new ArrayList<>();
        for (Place p : places) names.add(p.getName());
        return names;
    }

    private static PoiSearchActivity search(String query) {
        return Robolectric.buildActivity(PoiSearchActivity.class,
                PoiSearchActivity.getSearchIntent(RuntimeEnvironment.getApplication(), query, null, BERLIN, null, "list")).setup().get();
    }

    /** the result list of a tab, once it shows a result (items, nothing found, or not available offline) */
    private static PoiSearchResultListFragment tab(PoiSearchActivity activity, SearchMode mode) {
        PoiSearchResultListFragment[] list = new PoiSearchResultListFragment[1];
        // the pager adds its pages (to its own fragments) and the visible one starts searching once the looper runs
        assertTrue("tab shown", AppHost.idleUntil(() -> {
            for (Fragment pager : activity.getSupportFragmentManager().getFragments()) {
                for (Fragment f : pager.getChildFragmentManager().getFragments()) {
                    if (f instanceof PoiSearchResultListFragment && f.getArguments().getSerializable("extra_search_mode") == mode) {
                        list[0] = (PoiSearchResultListFragment) f;
                    }
                }
            }
            return list[0] != null && list[0].getView() != null;
        }, 10));
        assertTrue("search done", AppHost.idleUntil(() -> !shown(list[0], R.id.pbEmpty), 30));
        return list[0];
    }

    private static void showTab(PoiSearchActivity activity, SearchMode mode) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(mode.ordinal());
    }

    private static boolean shown(PoiSearchResultListFragment list, int id) {
        return list.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void searchesOnlineByWords() {
        ActivityController<PoiSearchActivity> screen = Robolectric.buildActivity(PoiSearchActivity.class,
                PoiSearchActivity.getSearchIntent(RuntimeEnvironment.getApplication(), "pergamon", null, BERLIN, null, "list")).setup();
        assertEquals(Collections.singletonList("Pergamonmuseum"), names(tab(screen.get(), SearchMode.REGION).getItems()));
        // a recreated screen restores its result
        screen.recreate();
        PoiSearchResultListFragment restored = tab(screen.get(), SearchMode.REGION);
        assertTrue(AppHost.idleUntil(restored::hasItems, 30));
        assertEquals(Collections.singletonList("Pergamonmuseum"), names(restored.getItems()));
    }

    @Test
    public void searchesADownloadedMapOffline() {
        download(1);
        deviceOffline();
        PoiSearchActivity activity = search("pergamon");
        assertEquals(Collections.singletonList("Pergamonmuseum"), names(tab(activity, SearchMode.REGION).getItems()));
        assertEquals(Integer.valueOf(1), tab(activity, SearchMode.REGION).getSearchedMapId());

        // worldwide needs the online search
        showTab(activity, SearchMode.WORLDWIDE);
        PoiSearchResultListFragment worldwide = tab(activity, SearchMode.WORLDWIDE);
        assertTrue(shown(worldwide, R.id.tvOffline));
        assertFalse(worldwide.hasItems());
    }

    @Test
    public void prefersTheOnlineResultAndFallsBackToTheMap() {
        download(1);
        // both searches run: worldwide the online one answers (Paris is not on the downloaded map)
        PoiSearchActivity online = search("cafe");
        showTab(online, SearchMode.WORLDWIDE);
        assertEquals(Arrays.asList("Café Einstein Stammhaus", "Café de Flore"), sorted(names(tab(online, SearchMode.WORLDWIDE).getItems())));

        LocalServer.stop();
        try {
            PoiSearchActivity fallback = search("cafe");
            assertEquals(Collections.singletonList("Café Einstein Stammhaus"), names(tab(fallback, SearchMode.REGION).getItems()));
        } finally {
            AppHost.startServer();
        }
    }

    private static List<String> sorted(List<String> l) {
        Collections.sort(l);
        return l;
    }

    @Test
    public void searchesACategoryInTheDownloadedMap() {
        // the online search matches words of names and addresses; the category of a word is found in the map's search
        download(1);
        PoiSearchActivity activity = search(null);
        ListView categories = activity.findViewById(R.id.fl_poi_search_categories).findViewById(R.id.list);
        int food = -1;
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            if ("Food".equals(((com.elbedor.android.lib.poi.Category) categories.getAdapter().getItem(i)).getLocalizedName())) food = i;
        }
        assertTrue("Food is a top category", food >= 0);
        shadowOf(categories).performItemClick(food);
        assertEquals(Arrays.asList("Café Einstein Stammhaus", "Zur letzten Instanz"), sorted(names(tab(activity, SearchMode.REGION).getItems())));
    }

    @Test
    public void endsWithNothingFoundOrWithoutTheAddressService() {
        PoiSearchResultListFragment region = tab(search("zeppelinfeld"), SearchMode.REGION);
        assertFalse(region.hasItems());
        assertTrue(shown(region, R.id.tvEmpty));
        // an address also asks Google's address service, which is not there: the search still ends
        assertEquals(Collections.singletonList("Hotel Adlon Kempinski"), names(tab(search("Unter den Linden 77"), SearchMode.REGION).getItems()));
    }

    @Test
    public void offlineWithoutAMapOpensTheNoMapScreen() {
        deviceOffline();
        PoiSearchActivity activity = search("pergamon");
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        assertTrue(AppHost.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null, 30));
        assertEquals(OfflineSearchNoMapActivity.class.getName(), next[0].intent.getComponent().getClassName());

        OfflineSearchNoMapActivity noMap = Robolectric.buildActivity(OfflineSearchNoMapActivity.class, next[0].intent).setup().get();
        assertEquals(noMap.getString(R.string.offline_search_no_maps_header),
                ((TextView) noMap.findViewById(R.id.tv_offline_search_no_map_header)).getText().toString());
        noMap.findViewById(R.id.btn_retry).performClick();
        assertEquals(OfflineSearchNoMapActivity.RESULT_RETRY, shadowOf(noMap).getResultCode());
    }

    @Test
    public void pagesThroughTheResults() {
        List<ElbedorSearchResult> pages = new ArrayList<>();
        SearchResultListener listener = new SearchResultListener() {
            @Override
            public void onResult(ElbedorSearchResult result) {
                pages.add(result);
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        };
        SearchManager.getInstance().search(new ElbedorSearchQuery(ElbedorSearchQuery.SearchContext.SEARCH, "berlin")
                .setSearchType(ElbedorSearchQuery.SearchType.SEARCH_TYPE_WORLDWIDE).setLocation(BERLIN.getCenter()).setHitsPerPage(3), listener);
        assertTrue(AppHost.idleUntil(() -> pages.size() == 1, 30));
        ElbedorSearchResult first = pages.get(0);
        assertTrue(first.isFirstPage());
        assertFalse(first.isLastPage());
        assertEquals(3, first.getSearchResults().size());

        SearchCallable next = first.getNextSearchCallable();
        SearchManager.getInstance().search(next, listener);
        assertTrue(AppHost.idleUntil(() -> pages.size() == 2, 30));
        ElbedorSearchResult second = pages.get(1);
        assertFalse(second.isFirstPage());
        assertFalse(second.getSearchResults().isEmpty());
        for (Place p : second.getSearchResults()) assertFalse(first.getSearchResults().contains(p));
    }

    @Test
    public void showsTheTopPlacesOfAMap() {
        download(1);
        TopPoiActivity activity = Robolectric.buildActivity(TopPoiActivity.class,
                TopPoiActivity.getDefaultIntent(RuntimeEnvironment.getApplication(), 1, BERLIN)).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_top_poi_list);
        assertTrue(AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE, 30));
        // the places of the top categories (no hotel, no city), after the GetYourGuide card
        RecyclerAdapterWithHeader<?, ?, ?> adapter = (RecyclerAdapterWithHeader<?, ?, ?>) list.getAdapter();
        List<Place> top = new ArrayList<>();
        for (int i = 1; i < adapter.getItemCount(); i++) top.add((Place) adapter.getItem(i));
        assertEquals(Arrays.asList("Brandenburger Tor", "Café Einstein Stammhaus", "Großer Tiergarten", "Pergamonmuseum", "Zur letzten Instanz"),
                sorted(names(top)));
    }
}
