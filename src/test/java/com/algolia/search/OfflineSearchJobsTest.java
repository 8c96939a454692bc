package com.algolia.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.android.BuildConfig;
import com.elbedor.android.lib.AppHost;
import com.elbedor.android.lib.ElbedorAppLaunchInit;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.common.search.OfflineAlgoliaManager;
import com.elbedor.android.lib.common.search.offline.OfflineAlgoliaBatchSearchFuture;
import com.elbedor.android.lib.common.search.offline.OfflineAlgoliaSearchFuture;
import com.elbedor.android.lib.poi.entities.offlinealgolia.PlaceIndexable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

/**
 * Offline search in a downloaded map's index (written by the offline index writer, served by the local server as the app
 * downloads it), through Index as OfflineAlgoliaManager opens it and OfflineSearchCallable queries it.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSearchJobsTest {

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

    /** the Berlin map's English index, downloaded and opened as OfflineAlgoliaManager.openSearchIndex does */
    private static Index<PlaceIndexable> berlin() throws Exception {
        File file = new File(CityMaps2GoApplication.get().getFilesDir(), "1.idx");
        try (InputStream in = new URL("http://localhost:" + BuildConfig.LOCAL_SERVER_PORT + "/maps/en/1.idx").openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        OfflineAlgoliaManager.getInstance();
        return new Index<>(CityMaps2GoApplication.get(), file.getAbsolutePath(), PlaceIndexable.class);
    }

    /** as OfflineSearchCallable.search: asyncSearch with a future as the request's listener */
    private static List<String> names(Index<PlaceIndexable> index, SearchQuery query) throws Exception {
        OfflineAlgoliaSearchFuture<PlaceIndexable> future = new OfflineAlgoliaSearchFuture<>();
        index.asyncSearch(query.setMaxHitsToRetrieve(1000), future);
        return names(future.get(10, TimeUnit.SECONDS));
    }

    private static List<String> names(SearchResult<PlaceIndexable> result) {
        List<String> names = new ArrayList<>();
        for (Hit<PlaceIndexable> hit : result.hits) names.add(hit.userData.getName());
        return names;
    }

    @Test
    public void searchesAMapByWordsTagsAroundAPointAndInABox() throws Exception {
        Index<PlaceIndexable> index = berlin();
        assertEquals(Collections.singletonList("Brandenburger Tor"), names(index, new SearchQuery("brandenburg gate").setPagination(0, 50)));
        assertEquals(Collections.singletonList("Pergamonmuseum"), names(index, new SearchQuery("perg").setPagination(0, 50)));

        // category filter as OfflineSearchCallable builds it: one OR group of "c:<id>" (Arts & Entertainment and its subcategories)
        assertEquals(Arrays.asList("Brandenburger Tor", "Pergamonmuseum"), names(index, new SearchQuery().setPagination(0, 50)
                .addORTagsFilter(Collections.singletonList("c:4d4b7104d754a06370d81259"))));

        // 500 m around the gate, nearest first
        assertEquals(Arrays.asList("Brandenburger Tor", "Hotel Adlon Kempinski"), names(index, new SearchQuery().setPagination(0, 50)
                .setGeolocQuery(52.516275f, 13.377704f, 500)));

        // a box given as OfflineSearchCallable gives it: north-east corner first, then south-west
        assertEquals(Arrays.asList("Berlin", "Pergamonmuseum", "Zur letzten Instanz"), names(index, new SearchQuery().setPagination(0, 50)
                .setGeolocQuery(52.522f, 13.42f, 52.516f, 13.39f)));

        PlaceIndexable gate = index.getEntryByUID("4200000001");
        assertEquals("Brandenburg Gate", gate.getLocalizedName());
        assertEquals(52.516275, gate.getLocation().getLatitude(), 1e-5);
        assertEquals(Collections.singletonList("11e5a1000000000000a2_ulm"), gate.getOnlineCategoryIds());
        assertNull(index.getEntryByUID("4200000101"));
    }

    @Test
    public void pagesThroughTheHitsAndFindsNothingForAnUnknownWord() throws Exception {
        Index<PlaceIndexable> index = berlin();
        List<String> all = names(index, new SearchQuery("").setPagination(0, 50));
        assertEquals(7, all.size());
        assertEquals(all.subList(3, 6), names(index, new SearchQuery("").setPagination(1, 3)));
        // the last page is shorter than a page: OfflineSearchCallable's isLastPage
        assertEquals(all.subList(6, 7), names(index, new SearchQuery("").setPagination(2, 3)));

        assertTrue(names(index, new SearchQuery("zeppelinfeld").setPagination(0, 50)).isEmpty());
    }

    @Test
    public void batchSearchAnswersTheCallersListenerAlsoWithoutAnIndexFile() throws Exception {
        Index<PlaceIndexable> index = berlin();
        // OfflineSearchCallable's first page with a destination search: the query and the destinations (cities, ...)
        OfflineAlgoliaBatchSearchFuture<PlaceIndexable> future = new OfflineAlgoliaBatchSearchFuture<>();
        index.batchSuggest(Arrays.asList(new SearchQuery("berlin").setPagination(0, 50),
                new SearchQuery("berlin").setPagination(0, 25).addORTagsFilter(Collections.singletonList("c:50aa9e094b90af0d42d5_ulm"))), future);
        List<SearchResult<PlaceIndexable>> results = future.get(10, TimeUnit.SECONDS);
        assertEquals(2, results.size());
        assertTrue(names(results.get(0)).size() > 1);
        assertEquals(Collections.singletonList("Berlin"), names(results.get(1)));

        // a map whose index file is gone: the caller gets an empty answer instead of waiting for ever
        Index<PlaceIndexable> missing = new Index<>(CityMaps2GoApplication.get(), new File(CityMaps2GoApplication.get().getFilesDir(), "99.idx").getPath(),
                PlaceIndexable.class);
        OfflineAlgoliaBatchSearchFuture<PlaceIndexable> none = new OfflineAlgoliaBatchSearchFuture<>();
        missing.batchSuggest(Collections.singletonList(new SearchQuery("berlin")), none);
        assertTrue(none.get(1, TimeUnit.SECONDS).isEmpty());
    }

    @Test
    public void aPublishThatCannotWriteKeepsItsChangesForTheNext() throws Exception {
        Index<PlaceIndexable> index = berlin();
        index.removeEntryByUID("4200000001");
        // a folder stands where the index file is written
        File file = new File(CityMaps2GoApplication.get().getFilesDir(), "1.idx");
        assertTrue(file.delete() && file.mkdir());
        assertFalse(index.publishChanges());
        assertTrue(index.hasChanges());

        assertTrue(file.delete());
        assertTrue(index.publishChanges());
        // the new index holds the six other places (counted: PlaceIndexable.serialize writes none of their data)
        OfflineAlgoliaSearchFuture<PlaceIndexable> future = new OfflineAlgoliaSearchFuture<>();
        index.asyncSearch(new SearchQuery("").setPagination(0, 50), future);
        assertEquals(6, future.get(10, TimeUnit.SECONDS).hits.size());
    }
}
