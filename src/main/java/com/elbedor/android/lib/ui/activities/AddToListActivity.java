package com.elbedor.android.lib.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * Saves a place to one of the user's lists (AddToListFragment). The result carries the place under "EXTRA_PLACE";
 * it is RESULT_OK when the place was saved.
 */
public class AddToListActivity extends ElbedorActivity {

    private static final String EXTRA_PLACE = "EXTRA_PLACE";
    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    private static final String EXTRA_SAVE_CHANNEL = "EXTRA_SAVE_CHANNEL";
    private static final String EXTRA_POI_SCREEN_SOURCE = "EXTRA_POI_SCREEN_SOURCE";
    private static final String STATE_SAVED = "STATE_SAVED";

    public static Intent getDefaultIntent(Context context, Place place, HubMessage message, String saveChannel,
                                          PoiActivity.ScreenSource poiScreenSource) {
        Intent intent = new Intent(context, AddToListActivity.class);
        intent.putExtra(EXTRA_PLACE, place);
        if (message != null) {
            intent.putExtra(EXTRA_MESSAGE, message);
        }
        intent.putExtra(EXTRA_SAVE_CHANNEL, saveChannel);
        intent.putExtra(EXTRA_POI_SCREEN_SOURCE, poiScreenSource);
        return intent;
    }

    private Place place;
    private HubMessage message;
    private String saveChannel;
    private PoiActivity.ScreenSource poiScreenSource;
    private boolean saved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_PLACE)) {
            place = savedInstanceState.getParcelable(EXTRA_PLACE);
            saved = savedInstanceState.getBoolean(STATE_SAVED);
        } else {
            place = intent.getParcelableExtra(EXTRA_PLACE);
        }
        message = intent.getParcelableExtra(EXTRA_MESSAGE);
        saveChannel = intent.getStringExtra(EXTRA_SAVE_CHANNEL);
        poiScreenSource = (PoiActivity.ScreenSource) intent.getSerializableExtra(EXTRA_POI_SCREEN_SOURCE);

        setContentView(R.layout.activity_add_to_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.parts_save_to_list);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_PLACE, place);
        outState.putBoolean(STATE_SAVED, saved);
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public HubMessage getMessage() {
        return message;
    }

    public String getSaveChannel() {
        return saveChannel;
    }

    public PoiActivity.ScreenSource getPoiScreenSource() {
        return poiScreenSource;
    }

    /**
     * @param saved whether the place has been saved to a list (RESULT_OK) or not (RESULT_CANCELED)
     */
    public void setResult(boolean saved) {
        this.saved = saved;
        Intent data = new Intent();
        data.putExtra(EXTRA_PLACE, place);
        setResult(saved ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    @Override
    public void finish() {
        // the result carries the place as it is now (it may have been named or saved meanwhile)
        setResult(saved);
        super.finish();
    }
}
