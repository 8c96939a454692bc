package com.elbedor.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.elbedor.android.lib.AppHost;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.database.EventsContract;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.hub.requests.AuthRequestWithCredentials;
import com.elbedor.android.lib.hub.tasks.SignupTask;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.SelectMapStorageActivity;
import com.elbedor.android.lib.ui.activities.SettingsActivity;
import com.elbedor.android.lib.ui.activities.SettingsCommunityActivity;
import com.elbedor.android.lib.ui.activities.WebViewActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsJobsTest {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        LocalServer.stop();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static List<String> cellTitles(ViewGroup cells) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++) {
            titles.add(((TextView) cells.getChildAt(i).findViewById(R.id.drawer_map_list_cell_tv_title)).getText().toString());
        }
        return titles;
    }

    /** The settings row with the title. */
    static View row(Activity a, int title) {
        ViewGroup rows = a.findViewById(R.id.settings_ll_items);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(R.id.view_settings_time_tv_title);
            if (t.getText().toString().equals(a.getString(title))) return rows.getChildAt(i);
        }
        throw new AssertionError("no settings row " + a.getString(title));
    }

    static AlertDialog dialog() {
        AlertDialog[] d = new AlertDialog[1];
        assertTrue("dialog", AppHost.idleUntil(() -> (d[0] = (AlertDialog) ShadowAlertDialog.getLatestDialog()) != null
                && d[0].isShowing() && !(d[0] instanceof android.app.ProgressDialog), 30));
        return d[0];
    }

    static Account account() {
        return AccountManager.get(app()).getAccounts()[0];
    }

    @Test
    public void myMapsAndNearbyMaps() {
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        ActivityController<MapActivity> controller = DiscoverJobsTest.openMapController();
        MapActivity map = controller.get();
        ViewGroup myMaps = map.findViewById(R.id.drawer_lv_my_maps_list);
        assertEquals(View.GONE, map.findViewById(R.id.drawer_ll_my_maps).getVisibility());
        MapManager.getInstance().startMapDownload(map, 1, "drawer", null);
        assertTrue("Berlin installed", AppHost.idleUntil(() -> {
            DownloadedMap m = MapManager.getInstance().getDownloadedMap(1);
            return m != null && m.getStatus() == DownloadedMap.Status.DOWNLOADED_UPTODATE;
        }, 60));
        assertTrue(AppHost.idleUntil(() -> cellTitles(myMaps).equals(java.util.Collections.singletonList("Berlin")), 10));
        assertEquals(View.VISIBLE, map.findViewById(R.id.drawer_ll_my_maps).getVisibility());

        // a tap on the map shows it; the drawer opened over it offers the maps around
        myMaps.getChildAt(0).performClick();
        controller.newIntent(shadowOf(map).getNextStartedActivity());
        AppHost.idleUntil(() -> false, 3);
        ((DrawerLayout) map.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ViewGroup nearby = map.findViewById(R.id.drawer_ll_nearby_maps_list);
        assertTrue("nearby maps", AppHost.idleUntil(() -> cellTitles(nearby).contains("Brandenburg"), 20));
        assertFalse(cellTitles(nearby).contains("Berlin"));
    }

    @Test
    public void accountMenuOfAnAnonymousAndARegisteredUser() throws Exception {
        MapActivity map = DiscoverJobsTest.openMap();
        assertEquals(View.VISIBLE, map.findViewById(R.id.drawer_register).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.drawer_user_name).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.drawer_open_account_menu).getVisibility());

        SignupTask signup = new SignupTask(map, "Drawer Reader", new AuthRequestWithCredentials.EmailCredentials("drawer@test.example", StringHelper.sha1("secret123")), null, null);
        signup.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        TextView name = map.findViewById(R.id.drawer_user_name);
        assertTrue("profile shown", AppHost.idleSyncingUntil(() -> name.getVisibility() == View.VISIBLE && name.getText().toString().equals("Drawer Reader"), 60));
        assertEquals("drawer@test.example", ((TextView) map.findViewById(R.id.drawer_user_email)).getText().toString());
        assertEquals(View.GONE, map.findViewById(R.id.drawer_register).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.ivNotVerified).getVisibility());
        // no picture: the initials on a square that the round photo view crops
        android.graphics.drawable.Drawable initials = ((android.widget.ImageView) map.findViewById(R.id.drawer_user_photo)).getDrawable();
        assertEquals(initials.getIntrinsicWidth(), initials.getIntrinsicHeight());
        assertEquals(View.VISIBLE, map.findViewById(R.id.drawer_btn_change_password).getVisibility());
        map.findViewById(R.id.drawer_open_account_menu).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.account_menu).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.drawer_ll_content).getVisibility());
        // the signup's own work after the profile (its tracking, its sync request) ends in this test, not in the next
        assertTrue(AppHost.idleSyncingUntil(() -> signup.getStatus() == android.os.AsyncTask.Status.FINISHED, 30));
    }

    @Test
    public void syncIndicatorTurnsWhileTheHubSyncs() throws Exception {
        MapActivity map = DiscoverJobsTest.openMap();
        View indicator = map.findViewById(R.id.drawer_sync_indicator);
        assertEquals(View.GONE, indicator.getVisibility());
        // the hub answers only once the indicator was seen
        CountDownLatch held = new CountDownLatch(1);
        boolean[] seen = new boolean[1];
        Thread hub = new Thread(() -> {
            synchronized (LocalServer.get().getHub()) {
                held.countDown();
                long end = System.currentTimeMillis() + 20000;
                while (!(seen[0] = indicator.getVisibility() == View.VISIBLE) && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        hub.start();
        assertTrue(held.await(10, TimeUnit.SECONDS));
        ElbedorHub.getInstance(map).requestSync("test");
        assertNotNull(AppHost.runRequestedSync(HubContract.getContentAuthority()));
        hub.join();
        assertTrue("indicator shown while syncing", seen[0]);
        assertTrue(AppHost.idleUntil(() -> indicator.getVisibility() == View.GONE, 10));
    }

    @Test
    public void unseenMessagesAreCountedUntilDiscoverShowsThem() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MapActivity> controller = DiscoverJobsTest.openMapController();
        MapActivity map = controller.get();
        TextView count = map.findViewById(R.id.tv_number_new_discover_msg);
        String one = map.getString(R.string.two_strings_separated_by_space, "1", map.getString(R.string.discover_item_new).toUpperCase());
        assertEquals(one, count.getText().toString());   // the app's own tutorial story
        // here: the hub adds the two stories of Berlin, the sync brings them
        Location berlin = new Location(LocationManager.GPS_PROVIDER);
        berlin.setLatitude(52.5163);
        berlin.setLongitude(13.3777);
        berlin.setTime(System.currentTimeMillis());
        String three = map.getString(R.string.two_strings_separated_by_space, "3", map.getString(R.string.discover_item_new).toUpperCase());
        assertTrue(AppHost.idleSyncingUntil(() -> {
            shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(berlin);
            return three.equals(count.getText().toString());
        }, 60));

        map.findViewById(R.id.drawer_btn_discover).performClick();
        ActivityController<DiscoverActivity> discover = Robolectric.buildActivity(DiscoverActivity.class, shadowOf(map).getNextStartedActivity()).setup();
        controller.pause();
        discover.pause().stop().destroy();
        controller.resume();
        assertTrue(AppHost.idleUntil(() -> count.getVisibility() == View.GONE, 10));
    }

    @Test
    public void redeemDialogRedeemsAVoucher() {
        MapActivity map = DiscoverJobsTest.openMap();
        map.findViewById(R.id.drawer_btn_redeem).performClick();
        AlertDialog redeem = dialog();
        ((EditText) redeem.findViewById(R.id.et)).setText("welcome");
        redeem.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog answer = dialog();
        assertEquals("You got 3 extra map downloads.", shadowOf(answer).getMessage().toString());
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the gift arrives with the sync", AppHost.idleSyncingUntil(() -> {
            for (HubUserProperty p : HubUserProperty.query(map.getContentResolver(), "properties.key=?", new String[]{"EXTRA_DOWNLOADS"}, null)) {
                if (Long.valueOf(3).equals(p.getNumberValue())) return true;
            }
            return false;
        }, 30));

        // an expired voucher is refused
        map.findViewById(R.id.drawer_btn_redeem).performClick();
        AlertDialog again = dialog();
        ((EditText) again.findViewById(R.id.et)).setText("summer2015");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog refused = dialog();
        assertEquals(map.getString(R.string.redeem_expired), shadowOf(refused).getMessage().toString());
    }

    /** The device has a browser and a mail app. */
    static void browserAndMail() throws Exception {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addDataScheme("market");
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, web);
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("message/rfc822");
        pm.addActivityIfNotPresent(mail);
        pm.addIntentFilterForActivity(mail, send);
    }

    static Intent next(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    @Test
    public void settingsItemsAct() throws Exception {
        browserAndMail();
        MapActivity map = DiscoverJobsTest.openMap();
        map.findViewById(R.id.drawer_btn_settings).performClick();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, next(map)).setup();
        SettingsActivity settings = controller.get();

        row(settings, R.string.elbedor_community).performClick();
        SettingsCommunityActivity community = Robolectric.buildActivity(SettingsCommunityActivity.class, next(settings)).setup().get();
        row(community, R.string.likeonfacebook).performClick();
        assertEquals("https://www.facebook.com/examplemaps", next(community).getDataString());
        row(community, R.string.followontwitter).performClick();
        assertEquals("https://mobile.twitter.com/examplemaps", next(community).getDataString());
        row(community, R.string.subscribe_to_newsletter).performClick();
        assertEquals("subscribe@newsletter.example", next(community).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        row(community, R.string.contact_elbedor_support).performClick();
        assertEquals(Intent.ACTION_SEND, next(community).getAction());

        row(settings, R.string.settings_rate).performClick();
        assertEquals("market://details?id=com.elbedor.android.lib", next(settings).getDataString());

        row(settings, R.string.terms_and_conditions).performClick();
        Intent terms = next(settings);
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("https://res.vendor.example/termsandconditions/en/android.html", terms.getStringExtra("EXTRA_URL"));
        row(settings, R.string.privacy_statements).performClick();
        assertEquals("https://res.vendor.example/privacypolicy/en/android.html", next(settings).getStringExtra("EXTRA_URL"));
        // the copyright page is the app's own asset for the language
        row(settings, R.string.copyright).performClick();
        WebViewActivity copyright = Robolectric.buildActivity(WebViewActivity.class, next(settings)).setup().get();
        String url = shadowOf((WebView) copyright.findViewById(R.id.web_view_fragment_web_view)).getLastLoadedUrl();
        assertEquals("file:///android_asset/lib/help/en/copyright.html", url);
        copyright.getAssets().open(url.substring("file:///android_asset/".length())).close();   // the page is there

        row(settings, R.string.distance_units).performClick();
        AlertDialog units = dialog();
        units.getListView().performItemClick(null, 1, 1);
        units.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.idleUntil(() -> !PreferenceHelper.getInstance(settings).isMetricUnit(), 5));
        assertEquals(settings.getString(R.string.unit_imperial),
                ((TextView) row(settings, R.string.distance_units).findViewById(R.id.view_settings_time_tv_sub)).getText().toString());

        // the switches are kept when the screen is left
        boolean tracking = TrackingManager.getInstance().isUsageTrackingEnabled();
        boolean wiki = PreferenceHelper.getInstance(settings).isDownloadWikiAlongWithMapEnabled();
        row(settings, R.string.usage_tracking).performClick();
        row(settings, R.string.settings_download_wiki_with_map).performClick();
        controller.pause();
        assertEquals(!tracking, TrackingManager.getInstance().isUsageTrackingEnabled());
        assertEquals(!wiki, PreferenceHelper.getInstance(settings).isDownloadWikiAlongWithMapEnabled());
    }

    @Test
    public void storageLocationIsChosenInSettings() {
        // the maps are kept in the internal storage: the external one is offered too
        AppHost.newProcess();
        PreferenceHelper.getInstance(app()).setMapRootDirectory(app().getFilesDir().getAbsolutePath());
        MapActivity map = DiscoverJobsTest.openMap();
        map.findViewById(R.id.drawer_btn_settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next(map)).setup().get();
        row(settings, R.string.storage_settings).performClick();
        Intent select = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(SelectMapStorageActivity.class.getName(), select.getComponent().getClassName());
        MapManager.StorageLocation external = null;
        for (MapManager.StorageLocation l : MapManager.getInstance().getStorageLocations(settings)) if (!l.isSelected()) external = l;
        shadowOf(settings).receiveResult(select, SelectMapStorageActivity.RESULT_STORAGE_LOCATION_SELECTED,
                new Intent().putExtra(SelectMapStorageActivity.EXTRA_STORAGE_LOCATION, external));
        assertEquals(external.getDirectory().getAbsolutePath(), PreferenceHelper.getInstance(settings).getMapRootDirectory());
    }

    @Test
    public void debugItemsOfADebugBuild() {
        MapActivity map = DiscoverJobsTest.openMap();
        map.findViewById(R.id.drawer_btn_settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next(map)).setup().get();

        assertNotNull(AccountManager.get(settings).getUserData(account(), "access_token"));
        row(settings, R.string.settings_debug_invalidate_access_token).performClick();
        assertNull(AccountManager.get(settings).getUserData(account(), "access_token"));

        ShadowToast.reset();
        row(settings, R.string.settings_debug_trigger_sync).performClick();
        assertNotNull(AppHost.runRequestedSync(HubContract.getContentAuthority()));
        assertNotNull(AppHost.runRequestedSync(EventsContract.getContentAuthority()));
        assertTrue(AppHost.idleUntil(() -> ShadowToast.showedToast("Hub Sync Finished") && ShadowToast.showedToast("Event Sync Finished"), 10));

        // without Firebase there is no token to copy
        row(settings, R.string.settings_debug_copy_firebase_token).performClick();
        row(settings, R.string.settings_debug_copy_firebase_instanceid).performClick();
        AppHost.idleUntil(() -> false, 1);
        assertFalse(((android.content.ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }
}
