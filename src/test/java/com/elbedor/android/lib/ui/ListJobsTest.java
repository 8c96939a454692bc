package com.elbedor.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.AppHost;
import com.elbedor.android.lib.ElbedorAppLaunchInit;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubListPlace;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.activities.AddToListActivity;
import com.elbedor.android.lib.ui.activities.AppLaunchActivity;
import com.elbedor.android.lib.ui.activities.CreateListActivity;
import com.elbedor.android.lib.ui.activities.EditListActivity;
import com.elbedor.android.lib.ui.activities.IAPActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.MyListDetailsActivity;
import com.elbedor.android.lib.ui.activities.MyListsActivity;
import com.elbedor.android.lib.ui.activities.MyListsSelectionDialogActivity;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.activities.SetPrivatePlaceNameActivity;
import com.elbedor.android.lib.ui.activities.SortByActivity;
import com.elbedor.android.lib.ui.activities.UserNoteActivity;
import com.elbedor.android.lib.ui.fragments.PlaceActionsSelectFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        LocalServer.stop();
    }

    // ---- how the app is driven -------------------------------------------------------------------------------------

    /** The app starts as on a device, in a new process. */
    @Before
    public void launch() {
        AppHost.newProcess();
        Robolectric.buildActivity(AppLaunchActivity.class).setup();
        assertTrue("launch init", AppHost.idleUntil(() -> ElbedorAppLaunchInit.init(null) != null, 60));
    }

    /** The map screen the launcher hands over to. */
    private static MapActivity startApp(Intent mapIntent) {
        return Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A deep link to a POI: the map screen loads the place from the POI service and opens its screen. */
    private static PoiActivity openPoi(long uniqueId) {
        MapActivity map = startApp(MapActivity.getForwardToPoiIntent(app(), String.valueOf(uniqueId)));
        return next(map, PoiActivity.class).get();
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent[] next = new Intent[1];
        assertTrue(type.getSimpleName() + " started", AppHost.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 30));
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup();
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    private static void returnResult(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        AppHost.idleUntil(() -> true, 1);
    }

    private static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The row of a RecyclerView that shows the text, once the rows are there. */
    private static View row(RecyclerView rv, String text) {
        View[] found = new View[1];
        assertTrue("row " + text, AppHost.idleUntil(() -> {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 4000);
            for (int i = 0; i < rv.getChildCount(); i++) {
                if (hasText(rv.getChildAt(i), text)) return (found[0] = rv.getChildAt(i)) != null;
            }
            return false;
        }, 30));
        return found[0];
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) return text.contentEquals(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The names on the rows of a RecyclerView, in order (the row's text view with the given id). */
    private static List<String> rowNames(RecyclerView rv, int nameId) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = rv.getChildAt(i).findViewById(nameId);
            if (name.getVisibility() == View.VISIBLE) names.add(name.getText().toString());
        }
        return names;
    }

    private static void sortBy(Activity from, int labelRes) {
        shadowOf(from).clickMenuItem(R.id.menu_sort_by);
        SortByActivity sort = next(from, SortByActivity.class).get();
        row(sort.findViewById(R.id.fragment_sort_by), sort.getString(labelRes)).performClick();
        assertTrue(sort.isFinishing());
    }

    private static HubList list(String name, long... uniqueIds) {
        ContentResolver cr = app().getContentResolver();
        HubList list = new HubList(app(), HubList.ListType.PRIVATE, name);
        list.persist(cr);
        for (long id : uniqueIds) list.addPlace(cr, AppHost.place(id));
        return list;
    }

    private static HubList reload(HubList list) {
        return HubList.queryByLocalId(app().getContentResolver(), list.getId(), false);
    }

    private static List<String> placeNames(HubList list) {
        List<String> names = new ArrayList<>();
        for (HubListPlace lp : reload(list).getListPlaces()) names.add(lp.getPlace(app().getContentResolver()).getLocalizedName());
        names.sort(null);
        return names;
    }

    private static List<String> listNames(Place place) {
        List<String> names = new ArrayList<>();
        for (HubList l : place.getLists(app().getContentResolver())) names.add(l.getName());
        names.sort(null);
        return names;
    }

    private static ActivityController<MyListDetailsActivity> openList(String name) {
        MapActivity map = startApp(MapActivity.getDefaultIntent(app()));
        map.findViewById(R.id.drawer_btn_lists).performClick();
        MyListsActivity lists = next(map, MyListsActivity.class).get();
        row(lists.findViewById(R.id.myLists), name).performClick();
        return next(lists, MyListDetailsActivity.class);
    }

    // ---- saving places ---------------------------------------------------------------------------------------------

    @Test
    public void savePlaceToNewListThenToExistingList() {
        PoiActivity poi = openPoi(4200000001L);
        poi.findViewById(R.id.fab_poi_save).performClick();
        AddToListActivity add = next(poi, AddToListActivity.class).get();
        CreateListActivity create = next(add, CreateListActivity.class).get();   // no list yet: one is made on the way
        shadowOf(create).clickMenuItem(R.id.btn_save);
        assertFalse("an empty name is refused", create.isFinishing());
        ((EditText) create.findViewById(R.id.et_listName)).setText("Berlin");
        shadowOf(create).clickMenuItem(R.id.btn_save);
        returnResult(create, add);
        assertTrue(add.isFinishing());
        returnResult(add, poi);
        assertTrue("shown as saved", AppHost.idleUntil(() -> poi.findViewById(R.id.fab_poi_save).isSelected(), 10));
        List<HubList> lists = new ArrayList<>(HubList.queryForUI(app().getContentResolver(), null));
        assertEquals(1, lists.size());
        assertEquals(Arrays.asList("Brandenburg Gate"), placeNames(lists.get(0)));

        PoiActivity poi2 = openPoi(4200000002L);
        poi2.findViewById(R.id.fab_poi_save).performClick();
        AddToListActivity add2 = next(poi2, AddToListActivity.class).get();
        ListView available = add2.findViewById(R.id.available_lists);
        assertTrue(AppHost.idleUntil(() -> available.getAdapter() != null && available.getAdapter().getCount() == 1, 30));
        shadowOf(available).performItemClick(0);
        assertTrue(add2.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add2).getResultCode());
        assertEquals(Arrays.asList("Brandenburg Gate", "Pergamon Museum"), placeNames(lists.get(0)));
    }

    @Test
    public void noteOnSavedPlaceAndMarkVisited() {
        list("Parks", 4200000003L);
        // the visited feature is bought (the purchase gives the user this property)
        UserPropertyManager.getInstance().insertOrUpdate(new HubUserProperty(AppFeatureManager.USER_PROPERTY_APP_FEATURE_VISITED));
        PoiActivity poi = openPoi(4200000003L);
        poi.findViewById(R.id.btn_poi_edit_note).performClick();
        UserNoteActivity note = next(poi, UserNoteActivity.class).get();
        ((EditText) note.findViewById(R.id.et_user_note)).setText("Rent a bike");
        shadowOf(note).clickMenuItem(R.id.btn_save);
        returnResult(note, poi);
        assertEquals("Rent a bike", ((TextView) poi.findViewById(R.id.poi_tv_user_note)).getText().toString());

        assertEquals(View.VISIBLE, poi.findViewById(R.id.fl_visited).getVisibility());
        poi.findViewById(R.id.btn_poi_visited).performClick();
        PlaceFactory.freeCacheMemory(1f);
        Place stored = PlaceFactory.queryByUniqueId(app().getContentResolver(), 4200000003L);
        assertEquals("Rent a bike", stored.getUserNote());
        assertTrue(stored.isVisited());
    }

    @Test
    public void nameDroppedPinAndSaveIt() {
        HubList pins = list("Pins");
        MapActivity map = startApp(MapActivity.getDefaultIntent(app()));
        // a long press on the map drops a pin (MapClickListener); its callout opens the place screen
        Place pin = PlaceFactory.createUserPin(map.getString(R.string.my_saved_place), 52.5208, 13.4095, map.getContentResolver());
        map.launchPlaceScreen(pin);
        PoiActivity poi = next(map, PoiActivity.class).get();
        poi.findViewById(R.id.fab_poi_save).performClick();
        AddToListActivity add = next(poi, AddToListActivity.class).get();
        SetPrivatePlaceNameActivity naming = next(add, SetPrivatePlaceNameActivity.class).get();
        ((EditText) naming.findViewById(R.id.et_poi_name)).setText("Our hotel");
        shadowOf(naming).clickMenuItem(R.id.btn_save);
        returnResult(naming, add);
        ListView available = add.findViewById(R.id.available_lists);
        assertTrue(AppHost.idleUntil(() -> available.getAdapter() != null && available.getAdapter().getCount() == 1, 30));
        shadowOf(available).performItemClick(0);
        assertTrue(add.isFinishing());
        assertEquals(Arrays.asList("Our hotel"), placeNames(pins));
        Place saved = reload(pins).getListPlaces().iterator().next().getPlace(app().getContentResolver());
        assertEquals(Place.Type.PRIVATE, saved.getType());
    }

    @Test
    public void placeActionsCopyMoveUnsave() {
        list("Favourites", 4200000006L);
        list("Later");
        list("Museums");
        PoiActivity poi = openPoi(4200000006L);
        Place place = AppHost.place(4200000006L);

        placeAction(poi, R.id.llCopyToList);
        MyListsSelectionDialogActivity copy = next(poi, MyListsSelectionDialogActivity.class).get();
        row(copy.findViewById(R.id.myLists), "Later").performClick();
        returnResult(copy, poi);
        assertEquals(Arrays.asList("Favourites", "Later"), listNames(place));

        placeAction(poi, R.id.llMoveToList);
        MyListsSelectionDialogActivity move = next(poi, MyListsSelectionDialogActivity.class).get();
        row(move.findViewById(R.id.myLists), "Museums").performClick();
        returnResult(move, poi);
        assertEquals(Arrays.asList("Museums"), listNames(place));

        placeAction(poi, R.id.llUnsave);   // in one list only: unsaved at once
        assertFalse(place.isSaved(app().getContentResolver()));
    }

    /** The save button of a saved place opens the place actions. */
    private static void placeAction(FragmentActivity poi, int actionId) {
        poi.findViewById(R.id.fab_poi_save).performClick();
        DialogFragment actions = null;
        for (Fragment f : poi.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlaceActionsSelectFragment) actions = (DialogFragment) f;
        }
        assertNotNull("place actions shown", actions);
        actions.getDialog().findViewById(actionId).performClick();
    }

    // ---- lists -----------------------------------------------------------------------------------------------------

    @Test
    public void myListsSortedByDistanceAndByName() {
        list("Berlin", 4200000001L);
        list("Paris", 4200000101L);
        Location louvre = new Location("gps");   // the device is in Paris
        louvre.setLatitude(48.8606);
        louvre.setLongitude(2.3376);
        louvre.setTime(System.currentTimeMillis());
        LocationEngine.getInstance(app()).onLocationUpdate(louvre);
        MapActivity map = startApp(MapActivity.getDefaultIntent(app()));
        map.findViewById(R.id.drawer_btn_lists).performClick();
        ActivityController<MyListsActivity> lists = next(map, MyListsActivity.class);
        RecyclerView rv = lists.get().findViewById(R.id.myLists);
        row(rv, "Paris");

        sortBy(lists.get(), R.string.parts_sort_distance);
        lists.pause().stop().restart().start().resume();
        assertTrue(AppHost.idleUntil(() -> rowNames(rv, R.id.mylist_title).equals(Arrays.asList("Paris", "Berlin")), 30));

        sortBy(lists.get(), R.string.parts_sort_alphabetical);
        lists.pause().stop().restart().start().resume();
        assertTrue(AppHost.idleUntil(() -> rowNames(rv, R.id.mylist_title).equals(Arrays.asList("Berlin", "Paris")), 30));
    }

    @Test
    public void listPlacesSortedSwipedAwayWithUndoAndMoved() {
        HubList berlin = list("Berlin", 4200000003L, 4200000001L, 4200000002L);
        HubList other = list("Other");
        MyListDetailsActivity details = openList("Berlin").get();
        RecyclerView rv = details.findViewById(R.id.my_list_items);
        row(rv, "Tiergarten");

        sortBy(details, R.string.parts_sort_alphabetical);
        assertEquals(HubList.ListPlaceSort.ALPHABETICAL, reload(berlin).getListPlaceSort());
        assertTrue(AppHost.idleUntil(() -> rowNames(rv, R.id.mylist_item_name)
                .equals(Arrays.asList("Brandenburg Gate", "Pergamon Museum", "Tiergarten")), 30));

        ItemTouchHelper.Callback swipe = ((com.elbedor.android.lib.ui.adapters.MyListDetailsAdapter) rv.getAdapter()).getTouchHelperCallback();
        swipe.onSwiped(rv.getChildViewHolder(row(rv, "Brandenburg Gate")), ItemTouchHelper.LEFT);
        View undo = row(rv, details.getString(R.string.place_removed_from_list, "Brandenburg Gate", "Berlin"));
        undo.findViewById(R.id.btn_undo_delete).performClick();
        later(3);
        assertEquals(3, reload(berlin).size());

        swipe.onSwiped(rv.getChildViewHolder(row(rv, "Brandenburg Gate")), ItemTouchHelper.LEFT);
        later(3);
        assertEquals(Arrays.asList("Pergamon Museum", "Tiergarten"), placeNames(berlin));

        swipe.onSwiped(rv.getChildViewHolder(row(rv, "Pergamon Museum")), ItemTouchHelper.RIGHT);
        MyListsSelectionDialogActivity target = next(details, MyListsSelectionDialogActivity.class).get();
        row(target.findViewById(R.id.myLists), "Other").performClick();
        returnResult(target, details);
        later(3);
        assertEquals(Arrays.asList("Tiergarten"), placeNames(berlin));
        assertEquals(Arrays.asList("Pergamon Museum"), placeNames(other));
        assertEquals(Arrays.asList("Tiergarten"), rowNames(rv, R.id.mylist_item_name));
    }

    @Test
    public void listPlacesSelectedAndDeleted() {
        HubList paris = list("Paris", 4200000101L, 4200000102L, 4200000103L);
        MyListDetailsActivity details = openList("Paris").get();
        RecyclerView rv = details.findViewById(R.id.my_list_items);
        row(rv, "Louvre");
        shadowOf(details).clickMenuItem(R.id.menu_select_places);
        assertTrue(((com.elbedor.android.lib.ui.fragments.MyListDetailsFragment) details.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_my_list_details)).isInSelectionMode());
        row(rv, "Louvre").performClick();
        row(rv, "Eiffel Tower").performClick();
        shadowOf(details).clickMenuItem(R.id.menu_delete_places);
        assertTrue(AppHost.idleUntil(() -> reload(paris).size() == 1, 30));
        assertEquals(Arrays.asList("Luxembourg Garden"), placeNames(paris));
        assertTrue(AppHost.idleUntil(() -> rowNames(rv, R.id.mylist_item_name).equals(Arrays.asList("Luxembourg Garden")), 30));
    }

    @Test
    public void editListAndPremiumColourLeadsToPurchase() {
        HubList trip = list("Trip", 4200000005L);
        MyListDetailsActivity details = openList("Trip").get();
        shadowOf(details).clickMenuItem(R.id.menu_edit_list);
        EditListActivity edit = next(details, EditListActivity.class).get();
        ((EditText) edit.findViewById(R.id.et_listName)).setText("Summer trip");
        edit.findViewById(R.id.s_visible_on_map).performClick();
        ViewGroup colors = edit.findViewById(R.id.ll_colors);
        colors.getChildAt(HubList.HubListColor.PURPLE.ordinal()).performClick();
        ViewGroup icons = edit.findViewById(R.id.ll_icons_row_1);
        RadioButton star = (RadioButton) ((ViewGroup) icons.getChildAt(0)).getChildAt(0);   // the first icon after the dynamic one
        star.performClick();
        shadowOf(edit).clickMenuItem(R.id.btn_save);
        assertTrue(edit.isFinishing());
        HubList saved = reload(trip);
        assertEquals("Summer trip", saved.getName());
        assertFalse(saved.isShownOnMap());
        assertEquals(Integer.valueOf(ContextCompat.getColor(edit, HubList.HubListColor.PURPLE.getColorRes())), saved.getColor());
        assertNotEquals(trip.getColor(), saved.getColor());
        assertEquals(HubList.HubListIcon.ICON_STAR, saved.getIcon());
        // the list's cover is drawn in its colour
        assertTrue(AppHost.idleUntil(() -> new PorterDuffColorFilter(saved.getColor(), PorterDuff.Mode.MULTIPLY)
                .equals(((ImageView) details.findViewById(R.id.iv_list_cover)).getColorFilter()), 30));

        // the premium colours are locked: a tap on them leads to the purchase screen
        EditListActivity again = Robolectric.buildActivity(EditListActivity.class, EditListActivity.getDefaultIntent(app(), trip.getId())).setup().get();
        View premium = ((ViewGroup) again.findViewById(R.id.ll_colors)).getChildAt(HubList.HubListColor.PINK.ordinal());
        assertFalse(premium.isEnabled());
        again.findViewById(R.id.ll_colors).performClick();
        assertEquals(IAPActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteListWithUndo() {
        HubList old = list("Old trip", 4200000007L);
        MyListDetailsActivity details = openList("Old trip").get();
        shadowOf(details).clickMenuItem(R.id.menu_delete_list);
        AppHost.idleUntil(() -> true, 1);
        assertTrue(details.isFinishing());
        assertTrue(reload(old).isDeleted());

        // the snackbar outlives the screen: its undo restores the list
        View undo = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(android.content.Context.WINDOW_SERVICE))).getViews()) {
            View action = v.findViewById(com.google.android.material.R.id.snackbar_action);
            if (action != null) undo = action;
        }
        assertNotNull("undo offered", undo);
        undo.performClick();
        assertFalse(reload(old).isDeleted());
    }

    @Test
    public void shareListThroughTheHubsShareLink() throws Exception {
        HubList shared = list("To share", 4200000001L);
        // the list reaches the hub with the next sync
        ElbedorHub.getInstance(app()).requestSync("test");
        AppHost.runRequestedSync(HubContract.getContentAuthority());
        assertNotNull("list uploaded", reload(shared).getHubId());

        ResolveInfo mail = new ResolveInfo();   // the device has a mail app to share with
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.google.android.gm";
        mail.activityInfo.name = "com.google.android.gm.ComposeActivity";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);

        MyListDetailsActivity details = openList("To share").get();
        shadowOf(details).clickMenuItem(R.id.menu_share_list);
        Intent[] share = new Intent[1];
        assertTrue(AppHost.idleUntil(() -> (share[0] = shadowOf(details).getNextStartedActivity()) != null, 30));
        String text = share[0].getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        String url = text.substring(text.indexOf("http"));
        assertTrue(url, url.contains("/share/lists/"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("To share"));
        }
    }

    // ---- the branches the jobs rest on -------------------------------------------------------------------------

    @Test
    public void placeInSeveralListsIsUnsavedFromTheChosenOnes() {
        list("Favourites", 4200000005L);
        list("Later", 4200000005L);
        list("Museums");
        PoiActivity poi = openPoi(4200000005L);
        Place place = AppHost.place(4200000005L);
        placeAction(poi, R.id.llUnsave);
        MyListsSelectionDialogActivity unsave = next(poi, MyListsSelectionDialogActivity.class).get();
        RecyclerView rv = unsave.findViewById(R.id.myLists);
        row(rv, "Later").performClick();
        assertEquals("only the lists holding the place", Arrays.asList("Favourites", "Later"), rowNames(rv, R.id.mylist_title));
        shadowOf(unsave).clickMenuItem(R.id.btn_unsave);
        assertTrue(unsave.isFinishing());
        assertEquals(Arrays.asList("Favourites"), listNames(place));
    }

    @Test
    public void listNotYetOnTheHubCannotBeSharedButOffersRetry() {
        list("Offline", 4200000001L);
        MyListDetailsActivity details = openList("Offline").get();
        shadowOf(details).clickMenuItem(R.id.menu_share_list);
        // the preparation dialog shows first, then the failure
        String failedMessage = details.getString(R.string.share_list_failed);
        assertTrue(AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failedMessage.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 30));
        android.app.AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(failed.getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        assertNull(shadowOf(details).getNextStartedActivity());
    }
}
