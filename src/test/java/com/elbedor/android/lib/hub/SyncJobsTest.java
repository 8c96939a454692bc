package com.elbedor.android.lib.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.AppHost;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.database.EventsContract;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubEvent;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.hub.requests.RedeemVoucherRequest;
import com.elbedor.android.lib.hub.requests.ScheduleFirstMessagesRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.hub.responses.RedeemVoucherResponse;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.UserPlace;
import com.elbedor.android.lib.service.DelayedSyncService;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.MyListDetailsActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.Hub;
import localserver.LocalServer;

/** The hub's two-way sync, the event upload and the image loading, from the app's start against the local stand-in hub. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        LocalServer.stop();
    }

    /** The app starts; returns its map screen once the hub has given it an (anonymous) user. */
    static MapActivity startWithUser() {
        MapActivity map = AccountJobsTest.startApp();
        assertTrue("hub user", AppHost.idleUntil(() -> ElbedorHub.getInstance(map).peekUserId() != 0, 30));
        return map;
    }

    /** Sends a request through the hub's queue, as the screens do, and waits for its answer. */
    static <T> T call(ElbedorHub hub, RequestFuture<T> future, com.android.volley.Request<?> request) throws Exception {
        hub.query(request);
        assertTrue(AppHost.idleUntil(future::isDone, 30));
        return future.get();
    }

    /** Lets the main looper's clock run on by a frame (delayed posts and frame callbacks due then run). */
    static boolean nextFrame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return true;
    }

    static List<String> values(JsonArray items, String field) {
        List<String> values = new ArrayList<>();
        for (JsonElement e : items) values.add(e.getAsJsonObject().has(field) ? e.getAsJsonObject().get(field).getAsString() : null);
        return values;
    }

    @Test
    public void twoWaySync() throws Exception {
        MapActivity map = startWithUser();
        ContentResolver cr = map.getContentResolver();
        ElbedorHub hub = ElbedorHub.getInstance(map);
        long user = hub.peekUserId();

        // made on the device: a list with two places, a note on one of them; the change goes up
        Place first = AppHost.place(4200000001L), second = AppHost.place(4200000002L);
        HubList trip = new HubList(map, HubList.ListType.PRIVATE, "Trip");
        trip.persist(cr);
        trip.addPlace(cr, first);
        trip.addPlace(cr, second);
        first.setUserNote("Go early");
        first.persist(cr);
        assertNotNull(AppHost.runUploadSyncOnChange(HubContract.getContentAuthority()));
        Hub server = LocalServer.get().getHub();
        assertEquals(List.of("Trip"), values(server.store(user, "lists"), "name"));
        List<String> listed = values(server.store(user, "listmapobjs"), "uniqueId");
        assertTrue(listed.toString(), listed.size() == 2 && listed.containsAll(List.of("4200000001", "4200000002")));
        assertEquals(List.of("Go early"), values(server.store(user, "usermapobjs"), "note"));
        assertTrue("all marked synced", HubList.queryForUpsync(cr).isEmpty() && UserPlace.queryForUpsync(cr).isEmpty());

        // added on the hub: a list, a property (a voucher), the first messages; a push message asks for a sync
        server.addList(user, "From the web");
        RequestFuture<RedeemVoucherResponse> redeemed = RequestFuture.newFuture();
        call(hub, redeemed, new RedeemVoucherRequest("welcome", redeemed, redeemed));
        RequestFuture<EmptyHubResponse> scheduled = RequestFuture.newFuture();
        call(hub, scheduled, new ScheduleFirstMessagesRequest(scheduled, scheduled));
        Intent push = shadowOf(DelayedSyncService.getHubSyncIntent(map, "push", false, false)).getSavedIntent();
        Robolectric.buildIntentService(DelayedSyncService.class, push).create().handleIntent();
        assertNotNull(AppHost.runRequestedSync(HubContract.getContentAuthority()));

        List<String> names = new ArrayList<>();
        for (HubList l : HubList.queryForUI(cr, HubList.ListSort.NAME_ALPHABETICAL)) names.add(l.getName());
        assertEquals(List.of("From the web", "Trip"), names);
        HubUserProperty downloads = HubUserProperty.query(cr, HubContract.Properties.Cols.KEY + "=?", new String[]{"EXTRA_DOWNLOADS"}, null).iterator().next();
        assertEquals(3L, (long) downloads.getNumberValue());
        assertFalse("tags", HubTag.query(cr, HubTag.TagType.Destination, null).isEmpty());
        List<String> titles = new ArrayList<>();
        for (HubMessage m : HubMessage.queryVisible(cr)) titles.add(m.getTitle_en());
        assertTrue(titles.toString(), titles.contains("Welcome to CityMaps2Go"));
    }

    @Test
    public void eventUpload() throws Exception {
        MapActivity map = startWithUser();
        ContentResolver cr = map.getContentResolver();
        assertFalse("the launch was tracked", HubEvent.queryForUpsync(cr).isEmpty());
        // a push message asks for the event upload
        Intent push = shadowOf(DelayedSyncService.getEventSyncIntent(map, "push")).getSavedIntent();
        Robolectric.buildIntentService(DelayedSyncService.class, push).create().handleIntent();
        assertNotNull(AppHost.runRequestedSync(EventsContract.getContentAuthority()));

        List<String> uploaded = new ArrayList<>();
        for (JsonElement e : LocalServer.get().getHub().events()) {
            if (e.getAsJsonObject().get("userId").getAsLong() == ElbedorHub.getInstance(map).peekUserId()) uploaded.add(e.getAsJsonObject().get("en").getAsString());
        }
        assertTrue(uploaded.toString(), uploaded.contains("App_launch"));
        assertTrue("marked sent", HubEvent.queryForUpsync(cr).isEmpty());
    }

    @Test
    public void listScreenLoadsTheListImageAndThePoiCovers() {
        MapActivity map = startWithUser();
        ContentResolver cr = map.getContentResolver();
        HubList berlin = new HubList(map, HubList.ListType.PRIVATE, "Berlin");
        berlin.setImageId(17L);
        berlin.persist(cr);
        berlin.addPlace(cr, AppHost.place(4200000001L));
        MyListDetailsActivity details = Robolectric.buildActivity(MyListDetailsActivity.class,
                MyListDetailsActivity.getDefaultIntent(map, berlin.getId(), "test")).setup().get();
        ImageView cover = details.findViewById(R.id.iv_list_cover);
        // Volley's ImageLoader hands out the loaded images 100 ms later, and the rebound item shows with the next frame
        assertTrue("list image shown", AppHost.idleUntil(() -> nextFrame() && cover.getColorFilter() == null, 30));
        RecyclerView items = details.findViewById(R.id.my_list_items);
        assertTrue("poi cover shown", AppHost.idleUntil(() -> nextFrame()
                && items.getChildCount() == 1 && ((ImageView) items.getChildAt(0).findViewById(R.id.my_list_item_image)).getScaleType() == ImageView.ScaleType.CENTER_CROP, 30));
    }
}
