package com.elbedor.android.lib.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.AppHost;
import com.elbedor.android.lib.ElbedorAppLaunchInit;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.database.EventsContract;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.entities.PlaceAnnotation;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.activities.PoiSearchActivity;
import com.elbedor.android.lib.ui.activities.TopPoiActivity;
import com.elbedor.android.lib.ui.adapters.DiscoverDestinationAdapter;
import com.elbedor.android.lib.ui.fragments.QuickMapsFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;

/** The map screen (MapActivity with MapFragment) over the Mapbox stand-in: pins, callout, location lock, map suggestions. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenJobsTest {

    private ActivityController<MapActivity> controller;
    private MapActivity map;
    private MapboxMap mapboxMap;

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
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the map screen and waits until its map has loaded its style. */
    private void startMap() {
        ElbedorAppLaunchInit.init(null);
        assertTrue(AppHost.runUntil(() -> ElbedorAppLaunchInit.init(null) != null, 60));
        controller = Robolectric.buildActivity(MapActivity.class, MapActivity.getDefaultIntent(app())).setup();
        map = controller.get();
        MapView mapView = map.findViewById(R.id.view_map_map);
        MapboxMap[] ready = new MapboxMap[1];
        mapView.getMapAsync(m -> ready[0] = m);
        assertTrue("map ready", AppHost.runUntil(() -> ready[0] != null && ready[0].getStyle() != null, 30));
        mapboxMap = ready[0];
    }

    private Fragment mapFragment() {
        return map.getSupportFragmentManager().findFragmentById(R.id.fl_map_container);
    }

    /** The symbol drawn at the place by the annotation managers, or null. */
    private Feature symbolAt(Place place) {
        for (Source source : mapboxMap.getStyle().getSources()) {
            if (source.getId().startsWith("mapbox-android-symbol-source") && source instanceof GeoJsonSource) {
                for (Feature f : ((GeoJsonSource) source).querySourceFeatures(null)) {
                    Point p = (Point) f.geometry();
                    if (new LatLng(p.latitude(), p.longitude()).distanceTo(place.getLocation().getLatLng()) < 1) return f;
                }
            }
        }
        return null;
    }

    private boolean hasSymbolAt(Place place) {
        return symbolAt(place) != null;
    }

    /** Saves places to a new list shown on the map, as the "add to list" screen does. */
    private static void saveToList(Place... places) {
        ContentResolver cr = app().getContentResolver();
        HubList list = new HubList(app(), HubList.ListType.PRIVATE, "Berlin trip");
        list.persist(cr);
        for (Place p : places) list.addPlace(cr, p);
    }

    private void tap(LatLng at) {
        MapView mapView = map.findViewById(R.id.view_map_map);
        PointF p = mapboxMap.getProjection().toScreenLocation(at);
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    /** Moves the camera and lets time pass, as the map suggestions wait for the camera to rest (500 ms). */
    private void moveCamera(LatLng to, double zoom) {
        mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(to, zoom));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void savedPlacesAreDrawnAsSymbols() {
        Place pergamon = AppHost.place(4200000002L);
        Place gate = AppHost.place(4200000001L);
        saveToList(pergamon);
        startMap();
        assertTrue("saved place drawn", AppHost.runUntil(() -> hasSymbolAt(pergamon), 30));

        // a place saved while the map shows appears as well
        saveToList(gate);
        assertTrue("new saved place drawn", AppHost.runUntil(() -> hasSymbolAt(gate) && hasSymbolAt(pergamon), 30));
    }

    @Test
    public void tapOnASymbolOpensThePlaceCallout() {
        Place pergamon = AppHost.place(4200000002L);
        saveToList(pergamon);
        startMap();
        assertTrue(AppHost.runUntil(() -> hasSymbolAt(pergamon), 30));
        moveCamera(pergamon.getLocation().getLatLng(), 15);

        tap(pergamon.getLocation().getLatLng());
        View callout = map.findViewById(R.id.placeCalloutView);
        assertTrue("callout shown", AppHost.runUntil(() -> callout.getVisibility() == View.VISIBLE, 30));
        assertEquals(pergamon.getLocalizedName(), ((TextView) callout.findViewById(R.id.tvTitle)).getText().toString());

        // its card opens the place screen
        callout.findViewById(R.id.cvCallout).performClick();
        Intent poi = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(PoiActivity.class.getName(), poi.getComponent().getClassName());
    }

    @Test
    public void searchResultsAreShownAsPins() {
        startMap();
        ArrayList<PlaceAnnotation> results = new ArrayList<>();
        Place louvre = AppHost.place(4200000102L);
        Place orsay = AppHost.place(4200000103L);
        results.add(new PlaceAnnotation(louvre));
        results.add(new PlaceAnnotation(orsay));
        // the search screen's "show on map"
        controller.newIntent(MapActivity.getShowPoiPinsIntent(map, 2, results));

        assertTrue("pins drawn", AppHost.runUntil(() -> hasSymbolAt(louvre) && hasSymbolAt(orsay), 30));
        View clear = map.findViewById(R.id.tvClearSearchResults);
        assertEquals(View.VISIBLE, clear.getVisibility());
        // the camera shows the results
        assertTrue(mapboxMap.getProjection().getVisibleRegion().latLngBounds.contains(louvre.getLocation().getLatLng()));

        clear.performClick();
        assertTrue("pins cleared", AppHost.runUntil(() -> !hasSymbolAt(louvre) && !hasSymbolAt(orsay), 30));
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void searchPinsKeepTheirIconWhenShownAgain() {
        startMap();
        Place louvre = AppHost.place(4200000102L);
        ArrayList<PlaceAnnotation> results = new ArrayList<>();
        results.add(new PlaceAnnotation(louvre));
        // found by the online search, then again in the downloaded map
        controller.newIntent(MapActivity.getShowPoiPinsIntent(map, null, results));
        assertTrue(AppHost.runUntil(() -> hasSymbolAt(louvre), 30));
        Feature first = symbolAt(louvre);
        assertTrue(first.getProperty("icon-image").isJsonPrimitive());

        controller.newIntent(MapActivity.getShowPoiPinsIntent(map, 2, results));
        assertTrue("pin updated", AppHost.runUntil(() -> symbolAt(louvre) != first, 30));
        assertEquals(first.getProperty("icon-image"), symbolAt(louvre).getProperty("icon-image"));
    }

    @Test
    public void searchAndTopPlacesOpenFromTheMap() {
        startMap();
        ArrayList<PlaceAnnotation> results = new ArrayList<>();
        results.add(new PlaceAnnotation(AppHost.place(4200000102L)));
        // a search in the Paris map shows its results on the map
        controller.newIntent(MapActivity.getShowPoiPinsIntent(map, 2, results));
        assertTrue(AppHost.runUntil(() -> map.findViewById(R.id.tvClearSearchResults).getVisibility() == View.VISIBLE, 30));
        BoundingBox shown = new BoundingBox(mapboxMap.getProjection().getVisibleRegion().latLngBounds);

        assertTrue(shadowOf(map).clickMenuItem(R.id.menu_map_search));
        Intent search = shadowOf(map).getNextStartedActivity();
        assertEquals(PoiSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(shown, search.getParcelableExtra("EXTRA_VISIBLE_MAP_BOUNDS"));
        assertEquals(2, search.getIntExtra("EXTRA_FORCED_MAP_ID", 0));
        Robolectric.buildActivity(PoiSearchActivity.class, search).setup();
        assertTrue("tagged", AppHost.idleUntil(() -> {
            try (Cursor e = app().getContentResolver().query(EventsContract.Events.buildAttributesUri(), null, "eventName=? AND attrName=? AND attrValue=?", new String[]{"In_map_search_open", "came_from", "map"}, null)) {
                return e.getCount() == 1;
            }
        }, 20));

        assertTrue(shadowOf(map).clickMenuItem(R.id.menu_top_places));
        Intent top = shadowOf(map).getNextStartedActivity();
        assertEquals(TopPoiActivity.class.getName(), top.getComponent().getClassName());
        assertEquals(shown, top.getParcelableExtra("EXTRA_VISIBLE_BOUNDING_BOX"));
        assertEquals(2, top.getIntExtra("EXTRA_FORCED_MAP_ID", 0));
    }

    @Test
    public void discoverFromTheMapPutsTheDestinationShownFirst() {
        startMap();
        // a first Discover's sync brings the destinations (Berlin, then Paris)
        map.findViewById(R.id.drawer_btn_discover).performClick();
        Robolectric.buildActivity(DiscoverActivity.class, shadowOf(map).getNextStartedActivity()).setup();
        assertTrue(AppHost.idleSyncingUntil(() -> HubTag.query(app().getContentResolver(), HubTag.TagType.Destination, null).size() == 2, 60));

        moveCamera(new LatLng(48.8566, 2.3522), 11);
        map.findViewById(R.id.drawer_btn_discover).performClick();
        DiscoverActivity discover = Robolectric.buildActivity(DiscoverActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        RecyclerView destinations = discover.findViewById(R.id.rv_discover_destinations_list);
        assertEquals("Paris", ((DiscoverDestinationAdapter) destinations.getAdapter()).getTag(0).getName());
    }

    @Test
    public void locationLockModes() {
        startMap();
        FloatingActionButton fab = map.findViewById(R.id.fabLocation);
        // the first tap asks for the permission, which the user grants
        fab.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        map.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        assertTrue("locating", AppHost.runUntil(() -> mapboxMap.getLocationComponent().isLocationComponentEnabled(), 10));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        assertTrue("follows the location", AppHost.runUntil(() -> mapboxMap.getLocationComponent().getCameraMode() == CameraMode.TRACKING
                && mapboxMap.getCameraPosition().target.distanceTo(new LatLng(52.52, 13.405)) < 100, 30));

        fab.performClick();
        assertTrue("and the compass", AppHost.runUntil(() -> mapboxMap.getLocationComponent().getCameraMode() == CameraMode.TRACKING_COMPASS, 30));

        fab.performClick();
        assertTrue("off", AppHost.runUntil(() -> mapboxMap.getLocationComponent().getCameraMode() == CameraMode.NONE, 30));
    }

    @Test
    public void quickMapsListDownloadsASuggestedMap() {
        startMap();
        FloatingActionButton fabMap = map.findViewById(R.id.fabMap);
        moveCamera(new LatLng(48.8566, 2.3522), 11);
        assertTrue(AppHost.runUntil(() -> fabMap.getVisibility() == View.VISIBLE, 30));

        fabMap.performClick();
        AppHost.runUntil(() -> false, 1);
        QuickMapsFragment quickMaps = null;
        for (Fragment f : mapFragment().getParentFragmentManager().getFragments()) {
            if (f instanceof QuickMapsFragment) quickMaps = (QuickMapsFragment) f;
        }
        assertNotNull("quick maps shown", quickMaps);
        ViewGroup suggested = quickMaps.getDialog().findViewById(R.id.available_maps_list);
        assertEquals(1, suggested.getChildCount());
        View paris = suggested.getChildAt(0);
        assertEquals("Paris", ((TextView) paris.findViewById(R.id.drawer_map_list_cell_tv_title)).getText().toString());

        paris.performClick();
        assertTrue("downloaded", AppHost.runUntil(() -> {
            DownloadedMap downloaded = MapManager.getInstance().getDownloadedMap(2);
            return downloaded != null && downloaded.getStatus() == DownloadedMap.Status.DOWNLOADED_UPTODATE;
        }, 60));
        // its tiles reach the renderer
        String tiles = MapManager.getInstance().getDownloadedMap(2).getTilesFile().getPath();
        assertTrue("rendered", AppHost.runUntil(() -> {
            for (OfflineManager.SupplementaryDatabase db : OfflineManager.getInstance(map).getSupplementaryOfflineDatabases()) {
                if (db.getPath().equals(tiles) && db.getResourceKind() == 4) return true;
            }
            return false;
        }, 30));
    }
}
