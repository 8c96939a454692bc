/*
 * Opens a list-picker screen for one place or for several places, and carries the requested
 * operation in the intent action as the name of a PlaceListAction constant. Each factory method
 * pairs an action with the extras that action needs. onCreate turns the action string back into
 * the enum, reads only the extras that action uses, and stores them in fields that the getters
 * expose to the screen's content. The result defaults to cancelled, and the options menu appears
 * only for UNSAVE.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

import java.util.ArrayList;
import java.util.List;

public class MyListsSelectionDialogActivity extends ElbedorActivity {

    /**
     * Private keys used both by the factory methods that write the extras and by onCreate that
     * reads them back, so the two sides always agree.
     */
    private static final String EXTRA_PLACES = "EXTRA_PLACES";
    private static final String EXTRA_SOURCE_LIST_ID = "EXTRA_SOURCE_LIST_ID";
    private static final String EXTRA_PLACE = "EXTRA_PLACE";
    private static final String EXTRA_CAME_FROM = "EXTRA_CAME_FROM";

    public static final String EXTRA_RESULT_LIST_ID = "EXTRA_RESULT_LIST_ID";

    /**
     * The action is stored as the enum constant's name so that onCreate can recover it with
     * PlaceListAction.valueOf.
     */
    public static Intent getGoToListIntent(Context context, Place place, String cameFrom) {
        Intent intent = new Intent(context, MyListsSelectionDialogActivity.class);
        intent.putExtra(EXTRA_PLACE, place);
        intent.putExtra(EXTRA_CAME_FROM, cameFrom);
        intent.setAction(PlaceListAction.GOTO_LIST.toString());
        return intent;
    }

    public static Intent getCopyToListIntent(Context context, Place place, String cameFrom) {
        Intent intent = new Intent(context, MyListsSelectionDialogActivity.class);
        intent.putExtra(EXTRA_PLACE, place);
        intent.putExtra(EXTRA_CAME_FROM, cameFrom);
        intent.setAction(PlaceListAction.COPY.toString());
        return intent;
    }

    /**
     * sourceList must be non-null because its id is read here. onCreate reads the id back as a
     * long with -1 as the default.
     */
    public static Intent getCopyToListIntent(Context context, HubList sourceList, ArrayList<Place> places,
                                             String cameFrom) {
        Intent intent = new Intent(context, MyListsSelectionDialogActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_PLACES, places);
        intent.putExtra(EXTRA_SOURCE_LIST_ID, sourceList.getId());
        intent.putExtra(EXTRA_CAME_FROM, cameFrom);
        intent.setAction(PlaceListAction.COPY_TO_MULTI.toString());
        return intent;
    }

    public static Intent getUnsaveIntent(Context context, Place place, String cameFrom) {
        Intent intent = new Intent(context, MyListsSelectionDialogActivity.class);
        intent.putExtra(EXTRA_PLACE, place);
        intent.putExtra(EXTRA_CAME_FROM, cameFrom);
        intent.setAction(PlaceListAction.UNSAVE.toString());
        return intent;
    }

    public static Intent getMoveToListIntent(Context context, Place place, String cameFrom) {
        Intent intent = new Intent(context, MyListsSelectionDialogActivity.class);
        intent.putExtra(EXTRA_PLACE, place);
        intent.putExtra(EXTRA_CAME_FROM, cameFrom);
        intent.setAction(PlaceListAction.MOVE_TO.toString());
        return intent;
    }

    /**
     * No cameFrom extra is written, so getCameFrom returns null for this action.
     */
    public static Intent getMoveToSelectOnlyListIntent(Context context, Place place) {
        Intent intent = new Intent(context, MyListsSelectionDialogActivity.class);
        intent.putExtra(EXTRA_PLACE, place);
        intent.setAction(PlaceListAction.MOVE_TO_SELECT_ONLY.toString());
        return intent;
    }

    public static Intent getMoveToListIntent(Context context, HubList sourceList, ArrayList<Place> places, String cameFrom) {
        Intent intent = new Intent(context, MyListsSelectionDialogActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_PLACES, places);
        intent.putExtra(EXTRA_SOURCE_LIST_ID, sourceList.getId());
        intent.putExtra(EXTRA_CAME_FROM, cameFrom);
        intent.setAction(PlaceListAction.MOVE_TO_MULTI.toString());
        return intent;
    }

    /**
     * ACTION_VIEW is not the name of any PlaceListAction constant, so onCreate falls back to
     * NO_ACTION and reads no place extras.
     */
    public static Intent getDefaultIntent(Context context, String cameFrom) {
        Intent intent = new Intent(context, MyListsSelectionDialogActivity.class);
        intent.putExtra(EXTRA_CAME_FROM, cameFrom);
        intent.setAction(Intent.ACTION_VIEW);
        return intent;
    }

    /**
     * The constant names double as intent action strings, so renaming a constant changes the
     * action that onCreate matches with valueOf.
     */
    public enum PlaceListAction {
        NO_ACTION, GOTO_LIST, COPY, COPY_TO_MULTI, UNSAVE, MOVE_TO, MOVE_TO_SELECT_ONLY, MOVE_TO_MULTI
    }

    /**
     * Which fields get filled depends on the action. place is set only for single-place actions,
     * places and sourceListId only for the *_MULTI actions, and the rest stay null.
     */
    private PlaceListAction action;
    private Place place;
    private List<Place> places;
    private Long sourceListId;
    private String cameFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the activity is already finishing after super.onCreate, setup stops here and every
        // field, including action, stays null.
        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();

        // NO_ACTION is assigned before the try, so an action string that matches no constant
        // leaves the default in place instead of failing.
        action = PlaceListAction.NO_ACTION;
        try {
            action = PlaceListAction.valueOf(intent.getAction());
        } catch (IllegalArgumentException e) {
            // Do nothing.
        }

        switch (action) {
            case GOTO_LIST:
            case COPY:
            case UNSAVE:
            case MOVE_TO:
            case MOVE_TO_SELECT_ONLY:
                place = intent.getParcelableExtra(EXTRA_PLACE);
                break;

            case COPY_TO_MULTI:
            case MOVE_TO_MULTI:
                places = intent.getParcelableArrayListExtra(EXTRA_PLACES);
                // If the extra is absent, the id becomes -1.
                sourceListId = intent.getLongExtra(EXTRA_SOURCE_LIST_ID, -1L);
                break;

            case NO_ACTION:
            default:
                break;
        }

        // Read for every action, and null when the extra was not supplied, as with the select-only
        // move.
        cameFrom = intent.getStringExtra(EXTRA_CAME_FROM);

        setContentView(R.layout.activity_my_lists_selection);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.my_lists_dialog_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The result starts as cancelled, so leaving the screen reports a cancellation unless
        // something later replaces it.
        setResult(RESULT_CANCELED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        // action can still be null here if onCreate returned early because the activity was
        // finishing.
        if (action != null) {
            switch (action) {
                case UNSAVE:
                    // Only UNSAVE inflates a menu. For every other action the method returns
                    // false, so no options menu is shown.
                    getMenuInflater().inflate(R.menu.only_unsave, menu);
                    result = true;
                    break;

                default:
                    break;
            }
        }

        return result;
    }

    public PlaceListAction getAction() {
        return action;
    }

    public Place getPlace() {
        return place;
    }

    public List<Place> getPlaces() {
        return places;
    }

    public Long getSourceListId() {
        return sourceListId;
    }

    public String getCameFrom() {
        return cameFrom;
    }
}
