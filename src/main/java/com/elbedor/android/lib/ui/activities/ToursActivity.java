package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.ToursFragment;

/**
 * The tours (GetYourGuide and Viator) of a map area, a GetYourGuide location or a Viator destination.
 */
public class ToursActivity extends ElbedorActivity {

    private static final String EXTRA_BOUNDING_BOX = "EXTRA_BOUNDING_BOX";
    private static final String EXTRA_GYG_LOCATION_ID = "EXTRA_GYG_LOCATION_ID";
    private static final String EXTRA_VIATOR_LOCATION_ID = "EXTRA_VIATOR_LOCATION_ID";
    private static final String EXTRA_BOOKING_CHANNEL = "EXTRA_BOOKING_CHANNEL";
    private static final String EXTRA_BOOKING_SCREEN = "EXTRA_BOOKING_SCREEN";
    private static final String EXTRA_PLACE = "EXTRA_PLACE";

    private static final String FRAGMENT_TAG = "tours";

    public static Intent getDefaultIntent(Context context, BoundingBox boundingBox, Long gygLocationId, Long viatorLocationId,
                                          com.elbedor.android.lib.common.tracking.ScreenSource bookingChannel,
                                          com.elbedor.android.lib.common.tracking.ScreenSource bookingScreen,
                                          Place place) {
        Intent intent = new Intent(context, ToursActivity.class);
        intent.putExtra(EXTRA_BOUNDING_BOX, boundingBox);
        if (gygLocationId != null) {
            intent.putExtra(EXTRA_GYG_LOCATION_ID, gygLocationId.longValue());
        }
        if (viatorLocationId != null) {
            intent.putExtra(EXTRA_VIATOR_LOCATION_ID, viatorLocationId.longValue());
        }
        intent.putExtra(EXTRA_BOOKING_CHANNEL, bookingChannel);
        intent.putExtra(EXTRA_BOOKING_SCREEN, bookingScreen);
        intent.putExtra(EXTRA_PLACE, place);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_tours);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            Intent intent = getIntent();
            BoundingBox boundingBox = intent.getParcelableExtra(EXTRA_BOUNDING_BOX);
            Long gygLocationId = intent.hasExtra(EXTRA_GYG_LOCATION_ID) ? intent.getLongExtra(EXTRA_GYG_LOCATION_ID, 0) : null;
            Long viatorLocationId = intent.hasExtra(EXTRA_VIATOR_LOCATION_ID) ? intent.getLongExtra(EXTRA_VIATOR_LOCATION_ID, 0) : null;
            com.elbedor.android.lib.common.tracking.ScreenSource bookingChannel =
                    (com.elbedor.android.lib.common.tracking.ScreenSource) intent.getSerializableExtra(EXTRA_BOOKING_CHANNEL);
            com.elbedor.android.lib.common.tracking.ScreenSource bookingScreen =
                    (com.elbedor.android.lib.common.tracking.ScreenSource) intent.getSerializableExtra(EXTRA_BOOKING_SCREEN);
            Place place = intent.getParcelableExtra(EXTRA_PLACE);

            fragmentManager.beginTransaction()
                    .add(R.id.fl_tours_container,
                            ToursFragment.newInstance(boundingBox, gygLocationId, viatorLocationId, bookingChannel, bookingScreen, place),
                            FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // the toolbar belongs to the fragment
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * The screens tours are booked from (booking channel).
     */
    public enum ScreenSource implements com.elbedor.android.lib.common.tracking.ScreenSource {
        TOP_PLACES("top_places_screen", "bc_top");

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

    /**
     * The lists tours are shown in (booking screen).
     */
    public enum BookingScreen implements com.elbedor.android.lib.common.tracking.ScreenSource {
        POI_MATCHED_TOURS("POI MatchedTours Single", "bs_pm"),
        POI_MATCHED_TOURS_VIEW_ALL("POI MatchedTours ViewAll", "bs_pma"),
        TOP_PLACES_TOUR_AGGREGATION("Aggregated List", "bs_talist");

        private final String nameForTracking;
        private final String nameForToursCampaign;

        BookingScreen(String nameForTracking, String nameForToursCampaign) {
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
