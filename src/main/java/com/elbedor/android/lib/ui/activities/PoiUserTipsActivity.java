package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubTip;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.PoiUserTipsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * All user tips of a POI.
 */
public class PoiUserTipsActivity extends ElbedorActivity {

    private static final String EXTRA_TIPS = "EXTRA_TIPS";
    private static final String EXTRA_TRACKING_ATTRS = "EXTRA_TRACKING_ATTRS";

    private static final String FRAGMENT_TAG = "poi_user_tips";

    private ArrayList<HubTip> tips;
    private Map<String, Object> trackingAttrs;

    public static Intent getDefaultIntent(Context context, ArrayList<HubTip> tips, HashMap<String, Object> trackingAttrs) {
        Intent intent = new Intent(context, PoiUserTipsActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_TIPS, tips);
        intent.putExtra(EXTRA_TRACKING_ATTRS, trackingAttrs);
        return intent;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        tips = getIntent().getParcelableArrayListExtra(EXTRA_TIPS);
        if (tips == null) {
            tips = new ArrayList<>();
        }
        trackingAttrs = (Map<String, Object>) getIntent().getSerializableExtra(EXTRA_TRACKING_ATTRS);
        if (trackingAttrs == null) {
            trackingAttrs = new HashMap<>();
        }

        setContentView(R.layout.activity_poi_user_tips);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.poi_user_tips);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fl_poi_user_tips_container, new PoiUserTipsFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    public ArrayList<HubTip> getTips() {
        return tips;
    }

    public Map<String, Object> getTrackingAttrs() {
        return trackingAttrs;
    }
}
