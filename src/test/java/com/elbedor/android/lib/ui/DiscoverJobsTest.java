package com.elbedor.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elbedor.android.lib.AppHost;
import com.elbedor.android.lib.ElbedorAppLaunchInit;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.ui.activities.AppLaunchActivity;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;
import com.elbedor.android.lib.ui.activities.IAPActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.TagSelectorStoryActivity;
import com.elbedor.android.lib.ui.adapters.DiscoverAdapter;
import com.elbedor.android.lib.ui.adapters.DiscoverDestinationAdapter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class DiscoverJobsTest {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        LocalServer.stop();
    }

    /** A new process: the app starts, the map opens. */
    static ActivityController<MapActivity> openMapController() {
        AppHost.newProcess();
        Robolectric.buildActivity(AppLaunchActivity.class).setup();
        assertTrue("launch init", AppHost.idleUntil(() -> ElbedorAppLaunchInit.init(null) != null, 60));
        return Robolectric.buildActivity(MapActivity.class, MapActivity.getDefaultIntent(RuntimeEnvironment.getApplication())).setup();
    }

    static MapActivity openMap() {
        return openMapController().get();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] next = new Intent[1];
        assertTrue(type.getSimpleName() + " started", AppHost.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 30));
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** Discover from the drawer; the feed asks the hub for the first messages and the sync that follows brings them. */
    static DiscoverActivity openDiscover() {
        MapActivity map = openMap();
        map.findViewById(R.id.drawer_btn_discover).performClick();
        DiscoverActivity discover = next(map, DiscoverActivity.class);
        assertTrue("first messages scheduled", AppHost.idleUntil(() -> PreferenceHelper.getInstance(discover).getFirstMessagesState() == 2, 30));
        assertNotNull(AppHost.runRequestedSync(HubContract.getContentAuthority()));
        assertTrue(AppHost.idleUntil(() -> titles(feed(discover)).contains("Welcome to CityMaps2Go"), 30));
        return discover;
    }

    static RecyclerView list(Activity a, int id) {
        return a.findViewById(id);
    }

    static DiscoverAdapter feed(Activity a) {
        return (DiscoverAdapter) list(a, R.id.rv_discover_message_list).getAdapter();
    }

    /** The item view at the adapter position, after laying the list out. */
    static View item(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> titles(DiscoverAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (HubMessage m : adapter.getMessages()) titles.add(m.getType() == HubMessage.MessageType.NativeAd ? "ad" : m.getTitle());
        return titles;
    }

    /** Taps the message with the title in the list of Discover messages. */
    static void openMessage(Activity a, String title) {
        RecyclerView list = list(a, R.id.rv_discover_message_list);
        DiscoverAdapter adapter = (DiscoverAdapter) list.getAdapter();
        int position = titles(adapter).indexOf(title) + (adapter.hasHeader() ? 1 : 0);
        View item = item(list, position);
        View card = item.findViewById(R.id.discover_item) != null ? item.findViewById(R.id.discover_item) : item.findViewById(R.id.cv_discover_tutorial_item);
        card.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Destinations, then the stories of the destination with the name. */
    static void openDestination(DiscoverActivity discover, String name) {
        discover.findViewById(R.id.btn_destinations).performClick();
        AppHost.idleUntil(() -> true, 1);
        RecyclerView destinations = list(discover, R.id.rv_discover_destinations_list);
        DiscoverDestinationAdapter adapter = (DiscoverDestinationAdapter) destinations.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) if (name.equals(adapter.getTag(i).getName())) position = i;
        item(destinations, position).findViewById(R.id.discover_item).performClick();
        AppHost.idleUntil(() -> true, 1);
    }

    @Test
    public void firstMessagesAreFetchedForANewFeedAndTheAdSlotShowsTheUpsell() {
        DiscoverActivity discover = openDiscover();
        DiscoverAdapter adapter = feed(discover);
        assertEquals("[Welcome to CityMaps2Go, ad, Tutorial Story]", titles(adapter).toString());
        // no native ad loads: the slot shows the upgrade card, which opens the purchase screen
        View ad = item(list(discover, R.id.rv_discover_message_list), 1);
        assertEquals(View.GONE, ad.findViewById(R.id.rl_ad).getVisibility());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.ll_upsell).getVisibility());
        ad.findViewById(R.id.ll_upsell).performClick();
        assertEquals(IAPActivity.class.getName(), shadowOf(discover).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void iAmHereBringsTheStoriesOfTheDestinationAfterASync() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        openMap();
        Location berlin = new Location(LocationManager.GPS_PROVIDER);
        berlin.setLatitude(52.5163);
        berlin.setLongitude(13.3777);
        berlin.setAccuracy(10);
        berlin.setTime(System.currentTimeMillis());
        ContentResolver cr = app.getContentResolver();
        assertTrue("the stories of Berlin arrived", AppHost.idleSyncingUntil(() -> {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(berlin);
            List<String> titles = new ArrayList<>();
            for (HubMessage m : HubMessage.queryVisible(cr)) titles.add(m.getTitle());
            return titles.contains("Berlin's top sights") && titles.contains("Brandenburg Gate");
        }, 60));
    }

    @Test
    public void destinationsAndTheStoriesOfOneWithTheirNextPage() {
        DiscoverActivity discover = openDiscover();
        openDestination(discover, "Paris");
        DiscoverAdapter stories = feed(discover);
        assertTrue("first page", AppHost.idleUntil(() -> stories.getMessages().size() >= 10, 30));
        assertTrue(titles(stories).contains("Eating out in Paris"));
        item(list(discover, R.id.rv_discover_message_list), 1);   // the end of the list shows: the next page loads
        assertTrue("next page", AppHost.idleUntil(() -> titles(stories).contains("Paris tip 9"), 30));
        // that was the last page: the end of the list asks for nothing more
        item(list(discover, R.id.rv_discover_message_list), 1);
        AppHost.idleUntil(() -> false, 2);
        assertEquals(11, titles(stories).size() - 1);
    }

    @Test
    public void poiStoryShowsItsPlaces() {
        DiscoverActivity discover = openDiscover();
        openDestination(discover, "Berlin");
        assertTrue(AppHost.idleUntil(() -> titles(feed(discover)).contains("Berlin's top sights"), 30));
        openMessage(discover, "Berlin's top sights");
        RecyclerView content = list(discover, R.id.rv_discoverstory_content);
        assertTrue("places loaded", AppHost.idleUntil(() -> content.getAdapter().getItemCount() == 4, 30));
        assertEquals("Brandenburg Gate", ((TextView) item(content, 1).findViewById(R.id.tv_story_item_name)).getText().toString());
    }

    @Test
    public void tutorialAndWebStory() {
        DiscoverActivity discover = openDiscover();
        openMessage(discover, "Tutorial Story");
        ViewPager pager = discover.findViewById(R.id.vp_discover_tutorial);
        assertTrue(pager.getAdapter().getCount() > 1);
        discover.getSupportFragmentManager().popBackStackImmediate();

        openDestination(discover, "Paris");
        assertTrue(AppHost.idleUntil(() -> titles(feed(discover)).contains("Paris by night"), 30));
        openMessage(discover, "Paris by night");
        Intent[] web = new Intent[1];
        assertTrue("web page opened", AppHost.idleUntil(() -> (web[0] = shadowOf(discover).getNextStartedActivity()) != null, 30));
        assertEquals(Intent.ACTION_VIEW, web[0].getAction());
        assertTrue(web[0].getDataString(), web[0].getDataString().endsWith("/share/story/5"));
    }

    @Test
    public void storyBookmarkedInADestinationIsListedInBookmarks() {
        DiscoverActivity discover = openDiscover();
        openDestination(discover, "Berlin");
        assertTrue(AppHost.idleUntil(() -> titles(feed(discover)).contains("Berlin's top sights"), 30));
        int position = titles(feed(discover)).indexOf("Berlin's top sights") + 1;   // below the header
        item(list(discover, R.id.rv_discover_message_list), position).findViewById(R.id.btn_bookmark).performClick();
        discover.onBackPressed();
        discover.onBackPressed();
        AppHost.idleUntil(() -> true, 1);
        Toolbar toolbar = discover.findViewById(R.id.discover_navigation_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_bookmarks, 0));
        AppHost.idleUntil(() -> true, 1);
        assertEquals("[Berlin's top sights]", titles(feed(discover)).toString().replace(", ad", "").replace("ad, ", ""));
    }

    @Test
    public void interestPickerSavesTheTagOfTheStories() {
        DiscoverActivity discover = openDiscover();
        discover.findViewById(R.id.btn_interests).performClick();
        TagSelectorStoryActivity picker = next(discover, TagSelectorStoryActivity.class);
        ListView tags = picker.findViewById(R.id.tagSelectionList);
        tags.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        tags.layout(0, 0, 1080, 20000);
        List<Integer> food = new ArrayList<>();
        for (int i = 1; i < tags.getCount(); i++) if ("Food & Drink".equals(((HubTag) tags.getItemAtPosition(i)).getName())) food.add(i);   // below the header
        assertEquals("Food & Drink listed once", 1, food.size());
        int position = food.get(0);
        assertFalse(((HubTag) tags.getItemAtPosition(position)).isSelected());
        tags.performItemClick(tags.getChildAt(position), position, tags.getItemIdAtPosition(position));
        List<HubTag> selected = new ArrayList<>(HubTag.querySelected(picker.getContentResolver(), HubTag.TagType.Interest, null));
        assertEquals("Food & Drink", selected.get(0).getName());
        assertEquals(1, selected.size());

        // the hub's story about food carries the picked interest
        openDestination(discover, "Paris");
        assertTrue(AppHost.idleUntil(() -> titles(feed(discover)).contains("Eating out in Paris"), 30));
        HubMessage eatingOut = feed(discover).getMessages().get(titles(feed(discover)).indexOf("Eating out in Paris"));
        assertTrue(eatingOut.getTagIds().contains(selected.get(0).getId()));
    }
}
