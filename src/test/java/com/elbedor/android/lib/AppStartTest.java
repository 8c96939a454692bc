package com.elbedor.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.ui.activities.AppLaunchActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        LocalServer.stop();
    }

    @Test
    public void firstStartShowsTheOnboardingThenTheMap() {
        ActivityController<AppLaunchActivity> launch = Robolectric.buildActivity(AppLaunchActivity.class).setup();
        assertTrue("launch init done", AppHost.idleUntil(() -> ElbedorAppLaunchInit.init(null) != null, 60));
        assertEquals(Boolean.TRUE, ElbedorAppLaunchInit.init(null));
        ViewPager pager = launch.get().findViewById(R.id.vp_onboarding);
        assertNotNull(pager.getAdapter());
        assertTrue(pager.getAdapter().getCount() > 1);
        assertEquals("1/" + pager.getAdapter().getCount(), ((TextView) pager.findViewById(R.id.tv_onboarding_page_indicator)).getText().toString());

        launch.get().launchMap();
        Intent next = shadowOf(launch.get()).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PreferenceHelper.getInstance(launch.get()).getOnboardingLastShownVersion() != -1);

        // the second start goes straight to the map
        ActivityController<AppLaunchActivity> second = Robolectric.buildActivity(AppLaunchActivity.class).setup();
        AppHost.idleUntil(() -> second.get().isFinishing(), 30);
        assertEquals(MapActivity.class.getName(), shadowOf(second.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
