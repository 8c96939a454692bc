/*
 * Shows accommodations near a place, received as a parcelable list that getPois exposes.
 * launchPlaceScreen opens PoiActivity for one of them and waits for its result. onActivityResult
 * then hands every result to the fragment declared in the layout, before the superclass handles
 * it.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

import java.util.List;

public class PoiAccommodationsActivity extends ElbedorActivity {

    public static final String EXTRA_ACCOMMODATIONS_NEARBY = "extra_accommodations_nearby";

    /**
     * Request code that marks results coming back from PoiActivity when they are forwarded to the
     * fragment.
     */
    private static final int REQUEST_POI_DETAIL = 101;

    private List<Place> pois;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        // Null if the caller did not supply the list.
        pois = getIntent().getParcelableArrayListExtra(EXTRA_ACCOMMODATIONS_NEARBY);

        setContentView(R.layout.activity_poi_accommodations);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.poi_accommodations_nearby));
        setSupportActionBar(toolbar);

        // Enable up navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public List<Place> getPois() {
        return pois;
    }

    public void launchPlaceScreen(Place place) {
        // No hub message is passed, and NEARBY_ACCOMMODATION tells PoiActivity which screen opened
        // it.
        Intent intent = PoiActivity.getDefaultIntent(this,
                place,
                null,
                PoiActivity.ScreenSource.NEARBY_ACCOMMODATION);
        startActivityForResult(intent, REQUEST_POI_DETAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The layout must contain a fragment with this id, or the forwarding call below has no
        // target.
        Fragment f = fragmentManager.findFragmentById(R.id.fragment_poi_accommodations_nearby);
        f.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }
}
