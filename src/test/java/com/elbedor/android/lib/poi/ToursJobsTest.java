package com.elbedor.android.lib.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.AppHost;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.tour.CombinedToursSource;
import com.elbedor.android.lib.tour.entities.Tour;
import com.elbedor.android.lib.tour.entities.gyg.GyGTour;
import com.elbedor.android.lib.tour.entities.viator.ViatorProduct;
import com.elbedor.android.lib.ui.activities.TopPoiActivity;
import com.elbedor.android.lib.ui.activities.ToursActivity;
import com.elbedor.android.lib.ui.adapters.ToursAdapter;
import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import localserver.LocalServer;

/** The tours (GetYourGuide and Viator) of a map area, page by page, and opening one through the partner URL service. */
@RunWith(RobolectricTestRunner.class)
public class ToursJobsTest {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        LocalServer.stop();
    }

    @Before
    public void start() {
        PoiSearchJobsTest.startApp();
    }

    /** the tours screen the top places' GetYourGuide card opens */
    private static ToursActivity toursOfBerlin() {
        TopPoiActivity top = Robolectric.buildActivity(TopPoiActivity.class,
                TopPoiActivity.getDefaultIntent(RuntimeEnvironment.getApplication(), null, PoiSearchJobsTest.BERLIN)).setup().get();
        assertTrue(AppHost.idleUntil(() -> top.findViewById(R.id.gyg_tickets_tours) != null, 30));
        top.findViewById(R.id.gyg_tickets_tours).performClick();
        Intent intent = shadowOf(top).getNextStartedActivity();
        assertEquals(ToursActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(57L, intent.getLongExtra("EXTRA_GYG_LOCATION_ID", 0));
        return Robolectric.buildActivity(ToursActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheToursOfAMapFromGetYourGuideAndViator() {
        ToursActivity tours = toursOfBerlin();
        RecyclerView list = tours.findViewById(R.id.rv_tours);
        assertTrue(AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE, 30));
        // three GetYourGuide tours of the location, two Viator products of the destination in the box, taking turns
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(View.GONE, tours.findViewById(R.id.ll_no_internet).getVisibility());

        // a row shown again for a tour without a picture shows none, not the picture of the tour it showed before
        assertTrue(AppHost.runUntil(() -> list.getChildCount() > 1 && showsPictures(list, list.getChildCount()), 30));
        RecyclerView again = toursOfBerlin().findViewById(R.id.rv_tours);   // the pictures are loaded: its rows show them at once
        assertTrue(AppHost.idleUntil(() -> again.getChildCount() > 1 && showsPictures(again, again.getChildCount()), 30));
        ((ToursAdapter) again.getAdapter()).setItems(Collections.singletonList(new Gson().fromJson("{\"tour_id\": 1004}", GyGTour.class)));
        assertTrue(AppHost.runUntil(() -> again.getChildCount() == 1, 30));
        assertFalse(showsPictures(again, 1));
    }

    /** whether the first rows show the picture of their tour */
    private static boolean showsPictures(RecyclerView list, int rows) {
        for (int i = 0; i < rows; i++) {
            ImageView thumbnail = list.getChildAt(i).findViewById(R.id.iv_tour_thumbnail);
            if (((BitmapDrawable) thumbnail.getDrawable()).getBitmap() == null) return false;
        }
        return true;
    }

    @Test
    public void offersARetryWhenNoSourceAnswers() {
        LocalServer.stop();
        ToursActivity tours;
        try {
            tours = Robolectric.buildActivity(ToursActivity.class, ToursActivity.getDefaultIntent(RuntimeEnvironment.getApplication(),
                    PoiSearchJobsTest.BERLIN, 57L, null, ToursActivity.ScreenSource.TOP_PLACES, ToursActivity.BookingScreen.TOP_PLACES_TOUR_AGGREGATION, null)).setup().get();
            View noInternet = tours.findViewById(R.id.ll_no_internet);
            assertTrue(AppHost.idleUntil(() -> noInternet.getVisibility() == View.VISIBLE, 30));
        } finally {
            AppHost.startServer();
        }
        tours.findViewById(R.id.btn_retry).performClick();
        RecyclerView list = tours.findViewById(R.id.rv_tours);
        assertTrue(AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE, 30));
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void opensATourThroughThePartnerUrlService() {
        ToursActivity tours = toursOfBerlin();
        RecyclerView list = tours.findViewById(R.id.rv_tours);
        assertTrue(AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0, 30));
        list.getChildAt(0).performClick();
        Intent[] opened = new Intent[1];
        assertTrue(AppHost.idleUntil(() -> (opened[0] = shadowOf(tours).getNextStartedActivity()) != null, 30));
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        String url = opened[0].getDataString();
        assertTrue(url, url.contains("partner_id=ELBEDOR"));
        assertTrue(url, url.contains("1001"));
    }

    @Test
    public void pagesThroughBothSources() {
        List<List<? extends Tour>> pages = new ArrayList<>();
        CombinedToursSource source = new CombinedToursSource.Builder().setBoundingBox(PoiSearchJobsTest.BERLIN).setPageSizePerSource(2).build();
        CombinedToursSource.Listener listener = new CombinedToursSource.Listener() {
            @Override
            public void onResponse(List<? extends Tour> tours) {
                pages.add(tours);
            }

            @Override
            public void onError(Throwable e) {
                throw new AssertionError(e);
            }
        };
        assertTrue(source.load(listener));
        assertTrue(AppHost.idleUntil(() -> pages.size() == 1, 30));
        List<? extends Tour> first = pages.get(0);
        assertEquals(4, first.size());
        assertTrue(first.get(0) instanceof GyGTour);
        assertTrue(first.get(1) instanceof ViatorProduct);

        assertTrue(source.hasNextPage());
        assertTrue(source.loadNextPage());
        assertTrue(AppHost.idleUntil(() -> pages.size() == 2, 30));
        assertEquals(1, pages.get(1).size());
        assertEquals(1003L, (long) ((GyGTour) pages.get(1).get(0)).getTourId());

        // nothing after the last page
        assertFalse(source.loadNextPage());
        assertFalse(source.hasNextPage());
    }
}
