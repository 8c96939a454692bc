/*
 * Hosts a PoiFragment for a single place. The intent carries the place, an optional hub message,
 * the screen that opened it and an optional recommendation hop count; onCreate unpacks these and
 * passes them to PoiFragment.newInstance. The fragment is added once under a tag and found again
 * by that tag when the activity is recreated. When the activity finishes, the fragment's current
 * place is returned with RESULT_OK. ScreenSource lists the screens that can open this one, along
 * with their tracking names.
 */
package com.elbedor.android.lib.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.PoiFragment;

public class PoiActivity extends ElbedorActivity {

    private static final String EXTRA_SCREEN_SOURCE = "EXTRA_SCREEN_SOURCE";
    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    private static final String EXTRA_PLACE = "EXTRA_PLACE";
    private static final String EXTRA_NUM_POI_RECOMMENDATION_HOPS = "EXTRA_NUM_POI_RECOMMENDATION_HOPS";

    /**
     * The result key is the same string as the input key, so callers read the returned place with
     * the same name they used to send it.
     */
    public static final String RESULT_EXTRA_PLACE = EXTRA_PLACE;

    private static final String FRAGMENT_TAG = "poi";

    public static final int REQUEST_IMAGE_PAGER = 110;

    public static Intent getDefaultIntent(Context context, Place place,
                                          HubMessage message,
                                          ScreenSource screenSource) {
        // With no hop count, the extra stays absent and onCreate passes null to the fragment.
        return getDefaultIntent(context, place, message, screenSource, null);
    }

    public static Intent getDefaultIntent(Context context, Place place,
                                          HubMessage message,
                                          ScreenSource screenSource,
                                          Integer numPoiRecommendationHops) {
        Intent intent = new Intent(context, PoiActivity.class);
        intent.putExtra(EXTRA_PLACE, place);
        // The message is only written when present, which lets onCreate's hasExtra check leave
        // message null otherwise.
        if (message != null) {
            intent.putExtra(EXTRA_MESSAGE, message);
        }
        // The enum travels as a Serializable extra and is read back with getSerializableExtra and
        // a cast.
        intent.putExtra(EXTRA_SCREEN_SOURCE, screenSource);

        // Absent and 0 are kept apart. If no count is given, the extra is never written and
        // onCreate keeps null; a count of 2 is boxed here and read back as 2. The 0 default in
        // getIntExtra only applies if the value is not an int.
        if (numPoiRecommendationHops != null) {
            intent.putExtra(EXTRA_NUM_POI_RECOMMENDATION_HOPS, numPoiRecommendationHops);
        }

        return intent;
    }

    private PoiFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_poi);

        Intent intent = getIntent();
        Place place = null;
        HubMessage message = null;
        ScreenSource screenSource = null;
        Integer numPoiRecommendationHops = null;

        if (intent.hasExtra(EXTRA_PLACE)) {
            place = intent.getParcelableExtra(EXTRA_PLACE);
            if (place != null) {
                place.loadFromAlgoliaAsync();
            }
        }
        if (intent.hasExtra(EXTRA_MESSAGE)) {
            message = intent.getParcelableExtra(EXTRA_MESSAGE);
        }
        screenSource = (ScreenSource) intent.getSerializableExtra(EXTRA_SCREEN_SOURCE);

        if (intent.hasExtra(EXTRA_NUM_POI_RECOMMENDATION_HOPS)) {
            numPoiRecommendationHops = intent.getIntExtra(EXTRA_NUM_POI_RECOMMENDATION_HOPS, 0);
        }

        Place finalPlace = place;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is looked up by tag first because the fragment manager restores it after
        // recreation. Adding a new one without this check would stack a second PoiFragment in the
        // container.
        fragment = (PoiFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = PoiFragment.newInstance(finalPlace, message, screenSource, numPoiRecommendationHops);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fl_fragment_poi_container, fragment, FRAGMENT_TAG).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set Toolbar as actionbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Enable up navigation
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void finish() {
        // finish is overridden so that every exit path (up, back or an explicit finish) returns
        // RESULT_OK. When a fragment exists, the result carries its current place; otherwise the
        // result intent is empty.
        Intent resultIntent = new Intent();
        if (fragment != null) {
            resultIntent.putExtra(RESULT_EXTRA_PLACE, fragment.getPlace());
        }
        setResult(Activity.RESULT_OK, resultIntent);
        super.finish();
    }

    /**
     * Each constant has two codes: a name for tracking and a short code for the tours campaign,
     * both returned through the shared tracking ScreenSource interface.
     */
    public enum ScreenSource implements com.elbedor.android.lib.common.tracking.ScreenSource {
        DISCOVER("discover", "bc_dis"),
        SAVED_PLACES("saved places", "bc_lsd"),
        MAP("map", "bc_map"),
        SEARCH("search", "bc_sro"),
        TOP_PLACES("top_places_screen", "bc_top"),
        DEEP_LINK("deep_link", "bc_dl"),
        POI_SCREEN_RECOMMENDATION("poi_screen_recommendation", "bc_psr"),
        NEARBY_ACCOMMODATION("accommodations_nearby", "bc_nba");

        private final String nameForTracking;
        private final String nameForToursCampaign;

        ScreenSource(String nameForTracking, String nameForToursCampaign) {
            this.nameForTracking = nameForTracking;
            this.nameForToursCampaign = nameForToursCampaign;
        }

        @Override
        public String getNameForTracking() {
            return nameForTracking;
        }

        @Override
        public String getNameForToursCampaign() {
            return nameForToursCampaign;
        }
    }
}
