/*
 * Shows the details of a place. It keeps the place, the screen it was opened from and the URL of a
 * first image, all unpacked from the intent in onCreate and exposed through getters for the
 * screen's content to read. Unlike PoiActivity, it sets no result.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

public class PoiDetailActivity extends ElbedorActivity {

    private static final String EXTRA_SCREEN_SOURCE = "EXTRA_SCREEN_SOURCE";
    /**
     * Whatever its name suggests, this key is only used for input, and both getDefaultIntent and
     * onCreate use this constant, so they agree.
     */
    private static final String EXTRA_PLACE = "RESULT_EXTRA_PLACE";
    private static final String EXTRA_POI_IMAGE = "EXTRA_POI_IMAGE";

    private PoiActivity.ScreenSource screenSource;
    private Place place;
    private String imageUrl;

    public static Intent getDefaultIntent(Context context,
                                          Place place,
                                          PoiActivity.ScreenSource screenSource,
                                          String firstImageUrl) {
        Intent intent = new Intent(context, PoiDetailActivity.class);
        intent.putExtra(EXTRA_PLACE, place);
        intent.putExtra(EXTRA_SCREEN_SOURCE, screenSource);
        // firstImageUrl may be null, in which case getImage returns null.
        intent.putExtra(EXTRA_POI_IMAGE, firstImageUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the activity is finishing, all three fields stay null.
        if (isFinishing()) {
            return;
        }

        // Read with a cast because the enum was stored as a Serializable extra.
        screenSource = (PoiActivity.ScreenSource) getIntent().getSerializableExtra(EXTRA_SCREEN_SOURCE);
        place = getIntent().getParcelableExtra(EXTRA_PLACE);
        imageUrl = getIntent().getStringExtra(EXTRA_POI_IMAGE);

        setContentView(R.layout.activity_poi_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Enable up navigation
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        // Adds nothing beyond the superclass behavior.
        super.onResume();
    }

    public PoiActivity.ScreenSource getScreenSource() {
        return screenSource;
    }

    public Place getPlace() {
        return place;
    }

    public String getImage() {
        return imageUrl;
    }
}
