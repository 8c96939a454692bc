package com.elbedor.android.lib.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * Names a dropped pin before it is saved (SetPrivatePlaceNameFragment), either by typing a name or by picking a nearby
 * place. On RESULT_OK the result carries the named or picked place under "EXTRA_PLACE".
 */
public class SetPrivatePlaceNameActivity extends ElbedorActivity {

    private static final String EXTRA_PLACE = "EXTRA_PLACE";
    private static final String STATE_OK = "STATE_OK";

    public static Intent getDefaultIntent(Context context, Place place) {
        Intent intent = new Intent(context, SetPrivatePlaceNameActivity.class);
        intent.putExtra(EXTRA_PLACE, place);
        return intent;
    }

    private Place place;
    private boolean ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_PLACE)) {
            place = savedInstanceState.getParcelable(EXTRA_PLACE);
            ok = savedInstanceState.getBoolean(STATE_OK);
        } else {
            place = getIntent().getParcelableExtra(EXTRA_PLACE);
        }

        setContentView(R.layout.activity_set_private_place_name);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.parts_place_name);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_PLACE, place);
        outState.putBoolean(STATE_OK, ok);
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    /**
     * @param ok whether the place has got its name (RESULT_OK) or the naming was given up (RESULT_CANCELED)
     */
    public void setResult(boolean ok) {
        this.ok = ok;
        Intent data = new Intent();
        data.putExtra(EXTRA_PLACE, place);
        setResult(ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    @Override
    public void finish() {
        // the name is set on the place after setResult(true), so the result is built again now
        setResult(ok);
        super.finish();
    }
}
