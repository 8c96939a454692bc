/*
 * Shows a paged list of tours for an area given as a bounding box, provider location ids, or both,
 * with a loading spinner and a no-internet panel that has a retry button. newInstance packs the
 * inputs into the fragment arguments, and onCreateView unpacks them into an adapter and a
 * CombinedToursSource.Builder, then calls load. load builds the source on a pool thread and starts
 * the first request back on the main thread. The scroll listener asks the same source for further
 * pages. The fetchInProgress flag is shared by the scroll listener and load's response listener,
 * so no new page is requested while one is pending.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.ScreenSource;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.tour.CombinedToursSource;
import com.elbedor.android.lib.tour.entities.Tour;
import com.elbedor.android.lib.ui.adapters.ToursAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.List;

public class ToursFragment extends ElbedorFragment {
    /**
     * Argument keys. Each key is written only when its value is present, except the booking
     * channel and screen, which are always written.
     */
    private static final String EXTRA_BOUNDING_BOX = "EXTRA_BOUNDING_BOX";
    private static final String EXTRA_GYG_LOCATION_ID = "EXTRA_GYG_LOCATION_ID";
    private static final String EXTRA_VIATOR_LOCATION_ID = "EXTRA_VIATOR_LOCATION_ID";
    private static final String EXTRA_BOOKING_CHANNEL = "EXTRA_BOOKING_CHANNEL";
    private static final String EXTRA_BOOKING_SCREEN = "EXTRA_BOOKING_SCREEN";
    private static final String EXTRA_PLACE = "EXTRA_PLACE";

    /**
     * Cached root view. A second onCreateView returns it as is, so the adapter, the loaded items
     * and the source are not rebuilt.
     */
    private View rootView;

    private RecyclerView rvTours;
    private ToursAdapter adapter;
    private ProgressBar pbLoading;
    private LinearLayout llNoInternet;

    /**
     * True while a request is pending. It is set from the return value of load or loadNextPage,
     * and cleared only by the listener passed in load.
     */
    private boolean fetchInProgress;
    private CombinedToursSource toursSource;

    public static ToursFragment newInstance(BoundingBox bounding, Long gygLocationId, Long viatorLocationId, ScreenSource bookingChannel, ScreenSource bookingScreen, Place place) {
        // At least one location input is required so the builder always has something to search
        // by. The place is optional.
        if (bounding == null && gygLocationId == null && viatorLocationId == null) throw new IllegalArgumentException("At least one of boundingBox, gygLocationId or viatorLocationId must be non-null");

        ToursFragment fragment = new ToursFragment();

        Bundle bundle = new Bundle();
        if (bounding != null) bundle.putParcelable(EXTRA_BOUNDING_BOX, bounding);
        // The ids are stored only when non-null, so onCreateView can use containsKey to tell
        // "absent" from a real value. getLong alone would return 0 for a missing key.
        if (gygLocationId != null) bundle.putLong(EXTRA_GYG_LOCATION_ID, gygLocationId);
        if (viatorLocationId != null) bundle.putLong(EXTRA_VIATOR_LOCATION_ID, viatorLocationId);
        bundle.putSerializable(EXTRA_BOOKING_CHANNEL, bookingChannel);
        bundle.putSerializable(EXTRA_BOOKING_SCREEN, bookingScreen);
        if (place != null) bundle.putParcelable(EXTRA_PLACE, place);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) return rootView;

        final Context context = getContext();

        rootView = inflater.inflate(R.layout.fragment_tours, container, false);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.tours_title);

        rvTours = rootView.findViewById(R.id.rv_tours);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        rvTours.setLayoutManager(layoutManager);
        // Prefetches when the last visible row is within 10 of the end. For example, with 30
        // items, last visible position 20 gives 30 > 30, which is false, while position 21 gives
        // 31 > 30 and loads the next page.
        rvTours.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!fetchInProgress) {
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    if (lastVisibleItem + 10 > totalItemCount) {
                        if (toursSource != null && toursSource.hasNextPage()) {
                            // The flag is set only when loadNextPage reports that a request
                            // started. A false return leaves the next scroll free to try again.
                            if (toursSource.loadNextPage()) fetchInProgress = true;
                        }
                    }
                }
            }
        });

        pbLoading = rootView.findViewById(R.id.pbLoading);
        llNoInternet = rootView.findViewById(R.id.ll_no_internet);

        Bundle args = getArguments();
        // Without arguments no adapter or source is created. The list stays empty and the scroll
        // listener sees a null toursSource.
        if (args != null) {
            final BoundingBox boundingBox = args.getParcelable(EXTRA_BOUNDING_BOX);
            final Long gygLocationId;
            if (args.containsKey(EXTRA_GYG_LOCATION_ID)) gygLocationId = args.getLong(EXTRA_GYG_LOCATION_ID);
            else gygLocationId = null;

            final Long viatorLocationId;
            if (args.containsKey(EXTRA_VIATOR_LOCATION_ID)) viatorLocationId = args.getLong(EXTRA_VIATOR_LOCATION_ID);
            else viatorLocationId = null;

            ScreenSource bookingChannel = (ScreenSource) args.getSerializable(EXTRA_BOOKING_CHANNEL);
            ScreenSource bookingScreen = (ScreenSource) args.getSerializable(EXTRA_BOOKING_SCREEN);
            final Place place;
            if (args.containsKey(EXTRA_PLACE)) place = args.getParcelable(EXTRA_PLACE);
            else place = null;

            // Anonymous subclass that turns off the adapter's header row, so every position is a
            // tour.
            adapter = new ToursAdapter(context, null, bookingChannel, bookingScreen, place) {
                @Override
                protected boolean hasHeader() {
                    return false;
                }

                @Override
                protected HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
                    return null;
                }

                @Override
                protected void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {}
            };
            rvTours.setAdapter(adapter);

            // The retry listener captures this builder, so each retry builds a fresh source from
            // the same inputs.
            final CombinedToursSource.Builder builder = new CombinedToursSource.Builder();
            if (boundingBox != null) builder.setBoundingBox(boundingBox);
            if (gygLocationId != null) builder.setGetYourGuideLocationId(gygLocationId);
            if (viatorLocationId != null) builder.setViatorLocationId(viatorLocationId);

            load(builder);

            rootView.findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    load(builder);
                }
            });
        }

        return rootView;
    }

    /**
     * Shows only the spinner, builds the source off the main thread, then starts the first load in
     * onPostExecute on the main thread. The result reaches the views only through the listener.
     */
    private void load(final CombinedToursSource.Builder builder) {
        rvTours.setVisibility(View.GONE);
        llNoInternet.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);

        //noinspection AsyncTaskDoInBackgroundCommandsOutsideTry
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                toursSource = builder.build();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                fetchInProgress = toursSource.load(new CombinedToursSource.Listener() {
                    @Override
                    public void onResponse(List<? extends Tour> response) {
                        // Only the first response or error finds the spinner visible and swaps the
                        // views. Later pages just append items. A failed later page leaves the
                        // list on screen and only clears the flag.
                        if (pbLoading.getVisibility() == View.VISIBLE) {
                            pbLoading.setVisibility(View.GONE);
                            rvTours.setVisibility(View.VISIBLE);
                        }
                        adapter.addItems(response);
                        fetchInProgress = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        fetchInProgress = false;
                        if (pbLoading.getVisibility() == View.VISIBLE) {
                            pbLoading.setVisibility(View.GONE);
                            llNoInternet.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
