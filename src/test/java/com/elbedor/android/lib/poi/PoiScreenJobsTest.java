package com.elbedor.android.lib.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elbedor.android.lib.AppHost;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.PoiAccommodationsActivity;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.lib.ui.activities.PoiImagePagerActivity;
import com.elbedor.android.lib.ui.activities.PoiPopularPhotosActivity;
import com.elbedor.android.lib.ui.activities.PoiUserTipsActivity;
import com.elbedor.android.lib.ui.activities.ToursActivity;
import com.elbedor.android.lib.ui.activities.ViewTocActivity;
import com.elbedor.android.lib.ui.activities.ViewWikiActivity;
import com.elbedor.android.lib.ui.activities.WebViewActivity;
import com.elbedor.android.lib.ui.activities.AppLaunchActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;

import localserver.LocalServer;

/** The POI screen and the screens it opens, places loaded by unique id, the wiki of a downloaded map, a web page. */
@RunWith(RobolectricTestRunner.class)
public class PoiScreenJobsTest {
    static final long GATE = 4200000001L, PERGAMON = 4200000002L, INSTANZ = 4200000005L, LOUVRE = 4200000102L;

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
        PoiSearchJobsTest.startApp();
    }

    /** the place screens load their parts (similar places, tips, photos) when they open: none of it goes on after a test */
    @After
    public void end() {
        AppHost.settle();
    }

    /** PlaceFactory.loadByUniqueIdAsync's result, or its error */
    static Object load(Long uniqueId, Long hubId, Integer mapId) {
        Object[] result = new Object[1];
        PlaceFactory.loadByUniqueIdAsync(uniqueId, hubId, mapId, RuntimeEnvironment.getApplication().getContentResolver(),
                new PlaceFactory.PlaceLoadedListener() {
                    @Override
                    public void placeLoaded(Place place) {
                        result[0] = place;
                    }

                    @Override
                    public void placeLoadFailed(ExecutionException e) {
                        result[0] = e;
                    }
                });
        assertTrue("loaded", AppHost.idleUntil(() -> result[0] != null, 30));
        return result[0];
    }

    private static PoiActivity open(long uniqueId) {
        Place place = (Place) load(uniqueId, null, null);
        return Robolectric.buildActivity(PoiActivity.class,
                PoiActivity.getDefaultIntent(RuntimeEnvironment.getApplication(), place, null, PoiActivity.ScreenSource.SEARCH)).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shownWhenLoaded(Activity a, int id) {
        return AppHost.idleUntil(() -> a.findViewById(id).getVisibility() == View.VISIBLE, 30);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] next = new Intent[1];
        assertTrue("next screen", AppHost.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 30));
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** the view of a fragment of the activity's layout */
    private static View embedded(androidx.fragment.app.FragmentActivity activity, int fragmentId) {
        return activity.getSupportFragmentManager().findFragmentById(fragmentId).getView();
    }

    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void showsThePlaceOfADeepLink() {
        MapActivity map = Robolectric.buildActivity(MapActivity.class,
                MapActivity.getForwardToPoiIntent(RuntimeEnvironment.getApplication(), String.valueOf(PERGAMON))).setup().get();
        PoiActivity poi = next(map, PoiActivity.class);
        assertEquals("Pergamon Museum", text(poi, R.id.tv_poi_name));
        assertEquals("Museum", text(poi, R.id.tv_poi_category));
        assertTrue(text(poi, R.id.tv_poi_wikipedia_content).startsWith("The Pergamon Museum on Museum Island"));
        assertEquals("9.1", text(poi, R.id.tv_poi_score));
        assertTrue(shownWhenLoaded(poi, R.id.ll_poi_information_view));
    }

    @Test
    public void showsTheOpeningHoursOfAllInformation() {
        PoiActivity poi = open(PERGAMON);
        poi.findViewById(R.id.btn_all_information).performClick();
        PoiDetailActivity detail = next(poi, PoiDetailActivity.class);
        ViewGroup hours = detail.findViewById(R.id.ll_poi_opening_hours);
        assertEquals(7, hours.getChildCount());
        assertTrue(texts(hours.getChildAt(0)).contains(detail.getString(R.string.poi_closed)));
        assertTrue(texts(hours.getChildAt(3)).contains("10:00"));
        assertTrue(texts(hours.getChildAt(3)).contains("20:00"));
        // Sunday's hours end half an hour after midnight
        assertTrue(texts(hours.getChildAt(6)).contains("00:30"));
    }

    @Test
    public void completesAPlaceOfTheMapWithItsOnlineDetails() {
        PoiSearchJobsTest.download(1);
        Place fromMap = (Place) load(PERGAMON, null, 1);
        assertEquals(Place.PlaceLoadingState.FULL, fromMap.getLoadingState());
        PoiActivity poi = Robolectric.buildActivity(PoiActivity.class,
                PoiActivity.getDefaultIntent(RuntimeEnvironment.getApplication(), fromMap, null, PoiActivity.ScreenSource.SEARCH)).setup().get();
        // the screen asks the online search for the rest (the map's index has no opening hours); the preview may be full
        // with the map's address, phone and website by then, so all information shows them
        assertTrue(AppHost.idleUntil(() -> fromMap.getComplexOpeningHours() != null, 30));
        poi.findViewById(R.id.btn_all_information).performClick();
        PoiDetailActivity detail = next(poi, PoiDetailActivity.class);
        assertTrue(texts(((ViewGroup) detail.findViewById(R.id.ll_poi_opening_hours)).getChildAt(3)).contains("20:00"));
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i))).append('|');
        return sb.toString();
    }

    @Test
    public void showsTipsAndTheirList() {
        PoiActivity poi = open(GATE);
        assertTrue(shownWhenLoaded(poi, R.id.ll_poi_tips_view));
        ViewGroup tips = poi.findViewById(R.id.ll_poi_tips);
        assertEquals(1, tips.getChildCount());
        assertTrue(texts(tips).contains("Come at sunrise, the square is empty."));
        poi.findViewById(R.id.btn_poi_tips_view_all).performClick();
        PoiUserTipsActivity list = next(poi, PoiUserTipsActivity.class);
        assertEquals(1, ((ListView) list.findViewById(R.id.lv_poi_tips)).getAdapter().getCount());
    }

    @Test
    public void showsSimilarPlaces() {
        PoiActivity poi = open(GATE);
        assertTrue(shownWhenLoaded(poi, R.id.ll_poi_similar_pois_view));
        assertTrue(count(poi.findViewById(R.id.rv_poi_recommendations)) >= 1);
    }

    @Test
    public void showsPopularPhotosAndThePhotoPager() {
        PoiActivity poi = open(GATE);
        assertTrue(shownWhenLoaded(poi, R.id.ll_poi_popular_photos_view));
        poi.findViewById(R.id.btn_poi_popular_photos_view_all).performClick();
        PoiPopularPhotosActivity photos = next(poi, PoiPopularPhotosActivity.class);
        ListView list = (ListView) embedded(photos, R.id.fragment_poi_popular_photos);
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).performItemClick(2);
        Intent[] pagerIntent = new Intent[1];
        assertTrue(AppHost.idleUntil(() -> (pagerIntent[0] = shadowOf(photos).getNextStartedActivity()) != null, 10));
        PoiImagePagerActivity pager = Robolectric.buildActivity(PoiImagePagerActivity.class, pagerIntent[0]).setup().get();
        ViewPager viewPager = (ViewPager) embedded(pager, R.id.fragment_poi_image_pager);
        assertEquals(3, viewPager.getAdapter().getCount());
        assertEquals(2, viewPager.getCurrentItem());
    }

    @Test
    public void showsNearbyAccommodations() {
        PoiActivity poi = open(GATE);
        assertTrue(shownWhenLoaded(poi, R.id.ll_poi_accommodations_nearby_view));
        assertEquals(1, count(poi.findViewById(R.id.rv_poi_accommodations_nearby)));
        poi.findViewById(R.id.btn_poi_accommodations_view_all).performClick();
        PoiAccommodationsActivity list = next(poi, PoiAccommodationsActivity.class);
        AdapterView<?> hotels = (AdapterView<?>) embedded(list, R.id.fragment_poi_accommodations_nearby);
        assertEquals(1, hotels.getAdapter().getCount());
        assertEquals("Hotel Adlon Kempinski", ((Place) hotels.getAdapter().getItem(0)).getName());
    }

    @Test
    public void showsGetYourGuideActivities() {
        PoiActivity poi = open(GATE);
        assertTrue(shownWhenLoaded(poi, R.id.ll_poi_activities_view));
        assertEquals(2, count(poi.findViewById(R.id.rv_poi_activities)));
        poi.findViewById(R.id.btn_poi_activities_view_all).performClick();
        Intent tours = shadowOf(poi).getNextStartedActivity();
        assertEquals(ToursActivity.class.getName(), tours.getComponent().getClassName());
        assertEquals(57L, tours.getLongExtra("EXTRA_GYG_LOCATION_ID", 0));
    }

    @Test
    public void loadsAPlaceByUniqueIdFromTheDatabaseTheMapTheSearchAndTheHub() {
        // online search
        Place louvre = (Place) load(LOUVRE, null, null);
        assertEquals("Musée du Louvre", louvre.getName());
        // the hub, by its id of the place
        assertEquals("Brandenburger Tor", ((Place) load(null, 100001L, null)).getName());

        PoiSearchJobsTest.download(1);
        louvre.persist(RuntimeEnvironment.getApplication().getContentResolver());
        LocalServer.stop();
        try {
            // the downloaded map's index, and the local database
            assertEquals("Zur letzten Instanz", ((Place) load(INSTANZ, null, 1)).getName());
            assertEquals("Musée du Louvre", ((Place) load(LOUVRE, null, null)).getName());
            // nowhere
            assertTrue(load(4200000106L, null, null) instanceof ExecutionException);
        } finally {
            AppHost.startServer();
        }
    }

    @Test
    public void readsTheWikiArticleOfADownloadedMapAndItsTableOfContents() throws Exception {
        PoiSearchJobsTest.download(1);
        PoiActivity poi = open(GATE);
        PoiSearchJobsTest.deviceOffline();
        poi.findViewById(R.id.btn_poi_wikipedia_download_or_read_more).performClick();
        ActivityController<ViewWikiActivity> wiki = Robolectric.buildActivity(ViewWikiActivity.class, shadowOf(poi).getNextStartedActivity()).setup();
        WebView web = wiki.get().findViewById(R.id.fragment_viewwiki_web);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:/wikipedia_1_en/"));

        // the web view loads the page through the app's client, runs its script and finishes
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        });
        assertNotNull(page);
        String html;
        try (InputStream in = page.getData()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html.contains("The Brandenburg Gate is an 18th-century neoclassical monument in Berlin."));
        client.onPageFinished(web, url);
        String script = shadowOf(web).getLastLoadedUrl();
        assertEquals("javascript:window.TocProcessor.process(document.getElementById('toc').innerHTML);", script);
        // the script hands the inner HTML of the page's div#toc to the app; the page stays the one shown
        String toc = html.substring(html.indexOf("<div id=\"toc\" class=\"toc\">") + 26, html.indexOf("</div>"));
        Object tocProcessor = shadowOf(web).getJavascriptInterface("TocProcessor");
        tocProcessor.getClass().getMethod("process", String.class).invoke(tocProcessor, toc);
        shadowOf(web).pushEntryToHistory(url);

        wiki.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_frag_toc));
        ShadowActivity.IntentForResult tocIntent = shadowOf(wiki.get()).getNextStartedActivityForResult();
        ViewTocActivity tocScreen = Robolectric.buildActivity(ViewTocActivity.class, tocIntent.intent).setup().get();
        ListView entries = tocScreen.findViewById(R.id.list);
        assertEquals(2, entries.getAdapter().getCount());
        shadowOf(entries).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(tocScreen).getResultCode());
        shadowOf(wiki.get()).receiveResult(tocIntent.intent, Activity.RESULT_OK, shadowOf(tocScreen).getResultIntent());
        assertEquals(url + "#Location", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void showsTheTermsFromTheFirstStart() {
        AppLaunchActivity launch = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        assertTrue(AppHost.idleUntil(() -> launch.findViewById(R.id.tv_onboarding_terms) != null, 10));
        TextView terms = launch.findViewById(R.id.tv_onboarding_terms);
        android.text.style.ClickableSpan[] links = ((android.text.Spanned) terms.getText()).getSpans(0, terms.getText().length(),
                android.text.style.ClickableSpan.class);
        links[0].onClick(terms);
        WebViewActivity web = next(launch, WebViewActivity.class);
        assertEquals("https://res.docs.example/termsandconditions/en/android.html",
                shadowOf((WebView) web.findViewById(R.id.web_view_fragment_web_view)).getLastLoadedUrl());
        assertEquals(web.getString(R.string.terms_and_conditions), ((androidx.appcompat.widget.Toolbar) web.findViewById(R.id.toolbar)).getTitle());
    }
}
