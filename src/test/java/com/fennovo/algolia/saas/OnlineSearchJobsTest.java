package com.fennovo.algolia.saas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elbedor.android.lib.AppHost;
import com.elbedor.android.lib.ElbedorAppLaunchInit;
import com.elbedor.android.lib.common.search.OnlineAlgoliaManager;
import com.elbedor.android.lib.common.search.online.OnlineAlgoliaGetObjectFuture;
import com.elbedor.android.lib.common.search.online.OnlineAlgoliaGetSettingsFuture;
import com.elbedor.android.lib.common.search.online.OnlineAlgoliaMultiSearchFuture;
import com.elbedor.android.lib.common.search.online.OnlineAlgoliaSearchFuture;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

/**
 * Online search, get-by-id and settings through the saas Client (OnlineAlgoliaManager's index) against the local
 * stand-in server, with the futures and queries the app's OnlineSearchCallable and place loaders use.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineSearchJobsTest {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        LocalServer.stop();
    }

    /** the app as started on a device: its launch init done (it runs once per JVM) */
    @Before
    public void appStarted() {
        assertTrue(AppHost.idleUntil(() -> ElbedorAppLaunchInit.init(null) != null, 60));
    }

    private static List<String> names(List<OnlineAlgoliaPlace> places) {
        List<String> names = new ArrayList<>();
        for (OnlineAlgoliaPlace p : places) names.add(p.getName());
        return names;
    }

    @Test
    public void searchesByWordsTagsAndAroundAPointAndPages() throws Exception {
        OnlineAlgoliaManager manager = OnlineAlgoliaManager.getInstance();
        // the searchable attributes of the UI language (en), as OnlineSearchCallable restricts a query to them
        List<String> attributes = manager.getSearchableAttributes();
        assertEquals(Arrays.asList("name", "name_en", "wiki_title_en", "address", "city"), attributes);

        OnlineAlgoliaSearchFuture words = new OnlineAlgoliaSearchFuture();
        manager.search(new Query().setQuery("eiffel tow").setRestrictSearchableAttributes(attributes.toArray(new String[0]))
                .setPage(0).setHitsPerPage(50), words);
        List<OnlineAlgoliaPlace> found = words.get(10, TimeUnit.SECONDS);
        assertEquals(Collections.singletonList("Tour Eiffel"), names(found));
        assertEquals(48.85837, found.get(0).getGeoLoc().getLat(), 1e-6);

        // cafés within 5 km of the centre of Paris (longitude first on the wire)
        OnlineAlgoliaSearchFuture around = new OnlineAlgoliaSearchFuture();
        manager.search(new Query().setPage(0).setHitsPerPage(50).setTagFilters(new JSONArray().put("c:11e5a1000000000000b2_ulm"))
                .setAroundLatLng(48.856613, 2.352222).setAroundRadius(5000), around);
        assertEquals(Collections.singletonList("Café de Flore"), names(around.get(10, TimeUnit.SECONDS)));

        // page 2 of 3 Berlin places, and a word that matches nothing
        OnlineAlgoliaSearchFuture all = new OnlineAlgoliaSearchFuture(), page2 = new OnlineAlgoliaSearchFuture(), none = new OnlineAlgoliaSearchFuture();
        manager.search(new Query().setQuery("berlin").setPage(0).setHitsPerPage(50), all);
        manager.search(new Query().setQuery("berlin").setPage(1).setHitsPerPage(3), page2);
        manager.search(new Query().setQuery("zeppelinfeld").setPage(0).setHitsPerPage(50), none);
        assertEquals(names(all.get(10, TimeUnit.SECONDS)).subList(3, 6), names(page2.get(10, TimeUnit.SECONDS)));
        assertTrue(none.get(10, TimeUnit.SECONDS).isEmpty());
    }

    @Test
    public void multiSearchAnswersInQueryOrder() throws Exception {
        // OnlineSearchCallable's first page of a destination search: the query and the destinations among its hits
        OnlineAlgoliaMultiSearchFuture future = new OnlineAlgoliaMultiSearchFuture();
        OnlineAlgoliaManager.getInstance().searchMultiple(Arrays.asList(new Query().setQuery("paris").setPage(0).setHitsPerPage(50),
                new Query().setQuery("\"paris\"").setRestrictSearchableAttributes("name", "name_en").setPage(0).setHitsPerPage(25)
                        .setTagFilters(new JSONArray().put("c:50aa9e094b90af0d42d5_ulm")).setAdvancedSyntax(true)), future);
        List<List<OnlineAlgoliaPlace>> results = future.get(10, TimeUnit.SECONDS);
        assertEquals(2, results.size());
        assertTrue(results.get(0).size() > 1);
        assertEquals(Collections.singletonList("Paris"), names(results.get(1)));
    }

    @Test
    public void getsAPlaceById() throws Exception {
        OnlineAlgoliaGetObjectFuture future = new OnlineAlgoliaGetObjectFuture();
        OnlineAlgoliaManager.getInstance().getOnlineAlgoliaObject(4200000002L, future);
        OnlineAlgoliaPlace place = future.get(10, TimeUnit.SECONDS);
        assertEquals(4200000002L, place.getUniqueId());
        assertEquals("Pergamon Museum", place.getName_en());

        OnlineAlgoliaGetObjectFuture unknown = new OnlineAlgoliaGetObjectFuture();
        OnlineAlgoliaManager.getInstance().getOnlineAlgoliaObject(1L, unknown);
        assertFailed(unknown);
    }

    @Test
    public void anUnreachableServerIsReportedAsAnError() throws Exception {
        Index index = new Client("YOUR_APP_ID", "YOUR_API_KEY").getIndex("citymaps2go_pois");
        LocalServer.stop();
        try {
            OnlineAlgoliaSearchFuture search = new OnlineAlgoliaSearchFuture();
            OnlineAlgoliaMultiSearchFuture multi = new OnlineAlgoliaMultiSearchFuture();
            OnlineAlgoliaGetObjectFuture object = new OnlineAlgoliaGetObjectFuture();
            OnlineAlgoliaGetSettingsFuture settings = new OnlineAlgoliaGetSettingsFuture();
            index.searchAsync(new Query().setQuery("paris"), search);
            index.searchMultipleAsync(Arrays.asList(new Query().setQuery("paris"), new Query().setQuery("berlin")), multi);
            index.getObjectAsync("4200000002", object);
            index.getSettingsAsync(settings);
            for (Future<?> f : Arrays.<Future<?>>asList(search, multi, object, settings)) assertFailed(f);
        } finally {
            AppHost.startServer();
        }
    }

    private static void assertFailed(Future<?> future) throws Exception {
        try {
            future.get(20, TimeUnit.SECONDS);
            fail("no error");
        } catch (ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof AlgoliaException);
        }
    }
}
