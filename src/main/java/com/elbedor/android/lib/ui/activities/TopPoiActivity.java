package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.TopPlaceFragment;

/**
 * The top places of a map (the forced map id) or of the visible map area.
 */
public class TopPoiActivity extends ElbedorActivity {

    private static final String EXTRA_FORCED_MAP_ID = "EXTRA_FORCED_MAP_ID";
    private static final String EXTRA_VISIBLE_BOUNDING_BOX = "EXTRA_VISIBLE_BOUNDING_BOX";

    private static final String FRAGMENT_TAG = "top_place";

    private Integer forcedMapId;
    private BoundingBox visibleBoundingBox;

    public static Intent getDefaultIntent(Context context, Integer forcedMapId, BoundingBox visibleBoundingBox) {
        Intent intent = new Intent(context, TopPoiActivity.class);
        if (forcedMapId != null) {
            intent.putExtra(EXTRA_FORCED_MAP_ID, forcedMapId.intValue());
        }
        intent.putExtra(EXTRA_VISIBLE_BOUNDING_BOX, visibleBoundingBox);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (state != null && state.containsKey(EXTRA_FORCED_MAP_ID)) {
            forcedMapId = state.getInt(EXTRA_FORCED_MAP_ID);
        }
        visibleBoundingBox = getIntent().getParcelableExtra(EXTRA_VISIBLE_BOUNDING_BOX);

        setContentView(R.layout.activity_top_poi);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fl_top_poi_container, new TopPlaceFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // the toolbar belongs to the fragment's header
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (forcedMapId != null) {
            outState.putInt(EXTRA_FORCED_MAP_ID, forcedMapId);
        }
    }

    public Integer getForcedMapId() {
        return forcedMapId;
    }

    public BoundingBox getVisibleBoundingBox() {
        return visibleBoundingBox;
    }

    public void setForcedMapId(int forcedMapId) {
        this.forcedMapId = forcedMapId;
    }
}
