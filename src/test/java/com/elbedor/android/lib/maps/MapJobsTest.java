package com.elbedor.android.lib.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.AppHost;
import com.elbedor.android.lib.ElbedorAppLaunchInit;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.activities.AllMapsActivity;
import com.elbedor.android.lib.ui.activities.IAPActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.SelectMapStorageActivity;
import com.elbedor.android.lib.ui.activities.SettingsActivity;
import com.elbedor.android.lib.ui.activities.SubstituteMapsActivity;
import com.elbedor.android.lib.ui.fragments.AllMapsListFragment;
import com.elbedor.android.lib.ui.views.MyMapListCell;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

/** Browse, search and download maps: the drawer's map catalogue (AllMapsActivity) and the map download service. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        LocalServer.stop();
    }

    @Before
    public void newProcess() {
        AppHost.newProcess();
        // the device's storage has room (Robolectric's StatFs reports none by default)
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
    }

    private static MapActivity startMap() {
        ElbedorAppLaunchInit.init(null);
        assertTrue(AppHost.idleUntil(() -> ElbedorAppLaunchInit.init(null) != null, 60));
        return Robolectric.buildActivity(MapActivity.class, MapActivity.getDefaultIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    private static AllMapsActivity open(Intent intent) {
        return Robolectric.buildActivity(AllMapsActivity.class, intent).setup().get();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The list of a browse level, once its rows are loaded. */
    private static ListView rows(AllMapsActivity activity, int count) {
        ListView list = activity.findViewById(android.R.id.list);
        assertTrue("rows loaded", AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, 30));
        return list;
    }

    private static String label(ListView list, int position, int textViewId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textViewId)).getText().toString();
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void browseContinentCountryStateMaps() {
        MapActivity map = startMap();
        map.findViewById(R.id.drawer_btn_browse).performClick();
        AllMapsActivity continents = open(next(map));
        ListView list = rows(continents, 1);
        assertEquals("Europe", label(list, 0, R.id.maps_continent_item_label));

        click(list, 0);
        AllMapsActivity countries = open(next(continents));
        list = rows(countries, 2);
        assertEquals("France", label(list, 0, R.id.maps_country_item_label));
        assertEquals("Germany", label(list, 1, R.id.maps_country_item_label));

        // a country without states lists its maps
        click(list, 0);
        assertEquals(AllMapsListFragment.Mode.LISTAVAILABLEMAPS.name(), next(countries).getStringExtra("mode"));
        click(list, 1);
        Intent statesIntent = next(countries);
        assertEquals(AllMapsListFragment.Mode.LISTSTATES.name(), statesIntent.getStringExtra("mode"));
        AllMapsActivity states = open(statesIntent);
        list = rows(states, 2);
        assertEquals("Berlin", label(list, 0, R.id.maps_state_item_label));
        assertEquals("Brandenburg", label(list, 1, R.id.maps_state_item_label));

        click(list, 1);
        AllMapsActivity maps = open(next(states));
        assertEquals("Brandenburg", maps.getTitle().toString());
        list = rows(maps, 1);
        assertEquals("Brandenburg", label(list, 0, R.id.maps_map_item_map_name));
        assertEquals(", Germany", label(list, 0, R.id.maps_map_item_country));
    }

    @Test
    public void searchMapsByName() {
        MapActivity map = startMap();
        map.findViewById(R.id.drawer_btn_search).performClick();
        AllMapsActivity search = open(next(map));
        EditText query = search.findViewById(R.id.et_all_maps_search);
        ListView list = search.findViewById(android.R.id.list);
        ListAdapter results = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();

        query.setText("brand");
        assertTrue(AppHost.idleUntil(() -> results.getCount() == 1, 30));
        assertEquals("Brandenburg", ((AvailableMap) results.getItem(0)).getNameEn());
        assertEquals(search.getResources().getQuantityString(R.plurals.searchResultGuides, 1, 1),
                ((TextView) search.findViewById(R.id.tv_maps_header)).getText().toString());

        // fewer than three letters search nothing
        query.setText("br");
        assertTrue(AppHost.idleUntil(() -> results.getCount() == 0, 30));
        assertEquals(search.getString(R.string.no_maps_found_search_empty_query),
                ((TextView) search.findViewById(R.id.tvEmpty)).getText().toString());
    }

    @Test
    public void downloadMapWithWiki() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper.getInstance(app).setDownloadWikiAlongWithMapEnabled(true);
        List<Integer> progress = progressOf(2);

        AllMapsActivity maps = open(AllMapsActivity.getBrowseIntent(app, "country_list",
                AvailableMapsContract.Continents.buildCountriesAvailableMapsUri(1, 2), AllMapsListFragment.Mode.LISTAVAILABLEMAPS.name(), "France"));
        ListView list = rows(maps, 1);
        click(list, 0);
        assertTrue("the catalogue closes", maps.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(maps).getResultCode());

        MapManager mapManager = MapManager.getInstance();
        assertTrue("installed", AppHost.idleUntil(() -> {
            DownloadedMap m = mapManager.getDownloadedMap(2);
            return m != null && m.getStatus() == DownloadedMap.Status.DOWNLOADED_UPTODATE && m.isWikiIsDownloadedLocalized();
        }, 60));
        DownloadedMap paris = mapManager.getDownloadedMap(2);
        assertTrue(paris.filesExist());
        assertTrue(paris.getUlmdbFile().length() > 0);
        assertTrue(paris.getWikiFileLocalized().isFile());
        assertFalse(progress.isEmpty());
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        // the catalogue's sizes are those of the served files
        assertTrue(progress.toString(), progress.get(progress.size() - 1) >= 90);

        // the download's notification opens the map
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("download complete", AppHost.idleUntil(() -> app.getString(R.string.not_download_complete)
                .equals(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString()), 30));
        Notification done = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue("Android 12+ refuses a PendingIntent without a mutability", shadowOf(done.contentIntent).isImmutable());
        Intent showMap = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(MapActivity.class.getName(), showMap.getComponent().getClassName());
        assertEquals(2, showMap.getIntExtra("map_id", 0));
        // another map's notification opens that map, and Paris's still Paris (a second map needs an extra download, written as the hub sync does)
        new HubUserProperty("EXTRA_DOWNLOADS").persist(app.getContentResolver());
        shadowOf(Looper.getMainLooper()).idle();
        install(app, 1);
        assertTrue(AppHost.idleUntil(() -> shadowOf(notifications).getNotification(1) != null && app.getString(R.string.not_download_complete)
                .equals(shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString()), 30));
        assertEquals(1, shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent().getIntExtra("map_id", 0));
        assertEquals(2, shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent().getIntExtra("map_id", 0));

        try (Cursor row = app.getContentResolver().query(DownloadedMapsContract.DownloadedMaps.buildUri(2), null, null, null, null)) {
            assertNotNull(row);
            assertTrue(row.moveToFirst());
            assertEquals(DownloadedMap.Status.DOWNLOADED_UPTODATE.ordinal(), row.getInt(row.getColumnIndexOrThrow("status")));
        }
        // the catalogue marks it downloaded
        list = rows(open(maps.getIntent()), 1);
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.maps_map_item_icon);
        assertEquals(R.drawable.ic_downloaded_map, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** The download progress (percent) that the download service reports for a map from now on. */
    private static List<Integer> progressOf(int mapId) {
        List<Integer> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("map_id", 0) == mapId) progress.add(intent.getIntExtra("download_map.progress", -1));
            }
        }, new IntentFilter("download_map.progress_update"));
        return progress;
    }

    private static DownloadedMap.Status status(int mapId) {
        DownloadedMap map = MapManager.getInstance().getDownloadedMap(mapId);
        return map != null ? map.getStatus() : null;
    }

    /** Downloads a map as a tap in the catalogue does, and waits until it is installed. */
    private static void install(Context context, int mapId) {
        assertTrue(MapManager.getInstance().startMapDownload(context, mapId, "country_list", null));
        assertTrue("installed", AppHost.idleUntil(() -> status(mapId) == DownloadedMap.Status.DOWNLOADED_UPTODATE, 60));
    }

    /** The drawer's "my maps" row of a map, once it shows with the given subtitle (the row's state). */
    private static MyMapListCell myMapCell(MapActivity map, String name, String subtitle) {
        ViewGroup myMaps = map.findViewById(R.id.drawer_lv_my_maps_list);
        MyMapListCell[] cell = new MyMapListCell[1];
        assertTrue("listed in the drawer", AppHost.idleUntil(() -> {
            for (int i = 0; i < myMaps.getChildCount(); i++) {
                MyMapListCell c = (MyMapListCell) myMaps.getChildAt(i);
                if (name.equals(((TextView) c.findViewById(R.id.drawer_map_list_cell_tv_title)).getText().toString())
                        && subtitle.equals(((TextView) c.findViewById(R.id.drawer_map_list_cell_tv_subtitle)).getText().toString())) cell[0] = c;
            }
            return cell[0] != null;
        }, 30));
        return cell[0];
    }

    @Test
    public void cancelDownloadFromTheDrawer() {
        MapActivity map = startMap();
        LocalServer.get().holdDownloads(true);
        try {
            MapManager.getInstance().startMapDownload(map, 3, "drawer", null);
            assertTrue(AppHost.idleUntil(() -> status(3) == DownloadedMap.Status.DOWNLOADING, 30));
            // the row offers the cancel once it shows the download
            myMapCell(map, "Brandenburg", map.getString(R.string.drawer_item_state_downloading))
                    .findViewById(R.id.drawer_map_list_cell_iv_overflow_menu_icon).performClick();
        } finally {
            LocalServer.get().holdDownloads(false);
        }
        File maps = MapManager.getInstance().getDownloadedMapsDirectory();
        assertTrue("not installed", AppHost.idleUntil(() -> status(3) == DownloadedMap.Status.NOT_INSTALLED
                && !new File(maps, "3.ulmdb").exists() && !new File(maps, "3_tiles.db").exists() && !new File(maps, "3.ulmdb.tmp").exists()
                && MapManager.getInstance().getUIDisplayableDownloadedMaps().isEmpty()
                // the cancelled task has ended: MapManager unbinds from the map service after its last task
                && shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                        .noneMatch(c -> c.getClass().getName().startsWith(MapManager.class.getName())), 60));
    }

    @Test
    public void deleteMapFromTheDrawer() {
        MapActivity map = startMap();
        install(map, 1);
        DownloadedMap berlin = MapManager.getInstance().getDownloadedMap(1);
        File ulmdb = berlin.getUlmdbFile();
        assertTrue(ulmdb.isFile());

        // an installed map's row shows its country
        myMapCell(map, "Berlin", berlin.getCountryNameLocalized()).findViewById(R.id.drawer_map_list_cell_iv_overflow_menu_icon).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(R.id.context_delete).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.context_delete));
        assertTrue(AppHost.idleUntil(() -> status(1) == DownloadedMap.Status.WAITING_FOR_DELETION, 30));

        // the undo snackbar times out (its time runs from when it is shown)
        assertTrue("deleted", AppHost.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return status(1) == DownloadedMap.Status.NOT_INSTALLED && !ulmdb.exists() && !berlin.getTilesFile().exists();
        }, 30));
        // no map left: the catalogue opens
        org.robolectric.shadows.ShadowActivity.IntentForResult[] next = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        assertTrue(AppHost.idleUntil(() -> (next[0] = shadowOf(map).getNextStartedActivityForResult()) != null, 30));
        assertEquals(AllMapsActivity.class.getName(), next[0].intent.getComponent().getClassName());
    }

    @Test
    public void freeDownloadLimitLeadsToThePurchaseScreen() {
        MapActivity map = startMap();
        install(map, 2);
        assertEquals(0, MapManager.getInstance().getRemainingFreeMapDownloads());

        AllMapsActivity maps = open(AllMapsActivity.getBrowseIntent(map, "country_list",
                AvailableMapsContract.Continents.buildCountriesStatesAvailableMapsUri(1, 1, 1), AllMapsListFragment.Mode.LISTAVAILABLEMAPS.name(), "Berlin"));
        click(rows(maps, 1), 0);
        assertFalse(maps.isFinishing());
        assertNull(status(1));
        android.app.AlertDialog paywall = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.map_paywall_title), shadowOf(paywall).getTitle().toString());
        paywall.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent purchase = shadowOf(maps).getNextStartedActivity();
        assertEquals(IAPActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("map_download_paywall", purchase.getStringExtra("EXTRA_IAP_TRIGGER"));
        Robolectric.buildActivity(IAPActivity.class, purchase).setup();

        // a map already had may be downloaded again (an update) at the limit
        List<Integer> progress = progressOf(2);
        assertTrue(MapManager.getInstance().startMapDownload(map, 2, "drawer_update", null));
        assertEquals(paywall, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue("updated", AppHost.idleUntil(() -> !progress.isEmpty() && status(2) == DownloadedMap.Status.DOWNLOADED_UPTODATE, 60));
    }

    @Test
    public void moveMapsToAnotherStorage() {
        Context app = RuntimeEnvironment.getApplication();
        // the maps were put on the internal storage; the external one is mounted
        File internal = app.getFilesDir();
        File external = app.getExternalFilesDir(null);
        PreferenceHelper.getInstance(app).setMapRootDirectory(internal.getAbsolutePath());
        ShadowEnvironment.setExternalStorageState(external, Environment.MEDIA_MOUNTED);
        PreferenceHelper.getInstance(app).setDownloadWikiAlongWithMapEnabled(true);
        MapActivity map = startMap();
        install(map, 2);
        assertTrue(AppHost.idleUntil(() -> MapManager.getInstance().getDownloadedMap(2).isWikiIsDownloadedLocalized(), 30));
        assertTrue(MapManager.getInstance().getDownloadedMap(2).getUlmdbFile().getPath().startsWith(internal.getPath()));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.getDefaultIntent(map)).setup().get();
        ArrayList<View> found = new ArrayList<>();
        settings.getWindow().getDecorView().findViewsWithText(found, settings.getString(R.string.storage_settings), View.FIND_VIEWS_WITH_TEXT);
        View item = found.get(0);
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        Intent selectIntent = shadowOf(settings).getNextStartedActivityForResult().intent;

        SelectMapStorageActivity select = Robolectric.buildActivity(SelectMapStorageActivity.class, selectIntent).setup().get();
        RadioGroup options = select.findViewById(R.id.rg_storage_options);
        assertTrue(AppHost.idleUntil(() -> options.getChildCount() == 2, 30));
        RadioButton other = null;
        for (int i = 0; i < options.getChildCount(); i++) {
            RadioButton option = (RadioButton) options.getChildAt(i);
            if (!option.isChecked()) other = option;
        }
        assertTrue(other.isEnabled());
        other.performClick();
        assertTrue(shadowOf(select).clickMenuItem(R.id.menu_select_map_storage_save));
        assertEquals(SelectMapStorageActivity.RESULT_STORAGE_LOCATION_SELECTED, shadowOf(select).getResultCode());
        shadowOf(settings).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        assertTrue("moved", AppHost.idleUntil(() -> {
            DownloadedMap paris = MapManager.getInstance().getDownloadedMap(2);
            return paris.getStatus() == DownloadedMap.Status.DOWNLOADED_UPTODATE && paris.getUlmdbFile().getPath().startsWith(external.getPath());
        }, 60));
        DownloadedMap paris = MapManager.getInstance().getDownloadedMap(2);
        assertTrue(paris.filesExist());
        assertTrue(paris.getWikiFileLocalized().isFile());
        assertFalse(new File(internal, "maps/v1/2.ulmdb").exists());
        assertEquals(external.getAbsolutePath(), PreferenceHelper.getInstance(app).getMapRootDirectory());
    }

    @Test
    public void restoreSubstitutedMaps() {
        Context app = RuntimeEnvironment.getApplication();
        // a map of an old format, left by an earlier version of the app: no longer renderable
        DownloadedMap old = new DownloadedMap(MapManager.getInstance().getAvailableMap(1));
        old.setStatus(DownloadedMap.Status.DOWNLOADED_UPTODATE);
        old.setRootDir(MapManager.getInstance().getMapsRootDir());
        old.persist(app.getContentResolver());

        MapActivity map = startMap();
        View restore = map.findViewById(R.id.drawer_btn_restore_maps);
        assertTrue("restore offered", AppHost.idleUntil(() -> restore.getVisibility() == View.VISIBLE, 30));
        assertEquals(DownloadedMap.Status.NOT_RENDERABLE_REMOVED, status(1));
        restore.performClick();
        SubstituteMapsActivity substitutes = Robolectric.buildActivity(SubstituteMapsActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        RecyclerView list = substitutes.findViewById(R.id.rv_substitute_maps);
        assertEquals(1, list.getAdapter().getItemCount());

        assertTrue(shadowOf(substitutes).clickMenuItem(R.id.menu_substitute_maps_download));
        assertTrue(substitutes.isFinishing());
        assertTrue("restored", AppHost.idleUntil(() -> status(1) == DownloadedMap.Status.DOWNLOADED_UPTODATE, 60));
        assertTrue(MapManager.getInstance().getDownloadedMap(1).filesExist());
        assertTrue(AppHost.idleUntil(() -> restore.getVisibility() == View.GONE, 30));
    }
}
