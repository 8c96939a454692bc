package com.elbedor.android.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elbedor.android.lib.ui.activities.AppLaunchActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import localserver.LocalServer;

/**
 * The start command (not part of the test run): brings up the local stand-in server, launches the app from
 * AppLaunchActivity under Robolectric, walks through the onboarding to the map screen and its drawer, and prints the
 * visible texts of each screen. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        LocalServer.stop();
    }

    private static void print(String screen, View root) {
        System.out.println();
        System.out.println("=== " + screen + " ===");
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text.toString().trim().replace("\n", "\n  "));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    /** Runs the main looper with its clock going on, so that layout passes and animations happen. */
    private static void settle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Intent next(Activity from) {
        Intent[] next = new Intent[1];
        assertTrue("next screen", AppHost.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 30));
        return next[0];
    }

    @Test
    public void start() {
        ShadowLog.stream = null; // the app's log would drown the screens
        AppHost.newProcess();
        System.out.println("Local stand-in server on http://localhost:" + com.elbedor.android.BuildConfig.LOCAL_SERVER_PORT);

        AppLaunchActivity launcher = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        assertTrue("launch init", AppHost.idleUntil(() -> ElbedorAppLaunchInit.init(null) != null, 60));
        ViewPager pager = launcher.findViewById(R.id.vp_onboarding);
        while (!launcher.isFinishing() && pager.getAdapter() != null) {
            settle(1000);
            int page = pager.getCurrentItem();
            Fragment f = null;
            for (Fragment candidate : launcher.getSupportFragmentManager().getFragments()) {
                if (candidate.getArguments() != null && candidate.getArguments().getInt("EXTRA_PAGE", -1) == page) f = candidate;
            }
            print("AppLaunchActivity: onboarding page " + (page + 1) + " of " + pager.getAdapter().getCount(), f.getView());
            View nextPage = f.getView().findViewById(R.id.onboarding_next_page_clickable);
            if (nextPage != null) {
                nextPage.performClick();
            } else {
                f.getView().findViewById(R.id.tv_onboarding_final_btn_online_map).performClick();
            }
        }

        MapActivity map = Robolectric.buildActivity(MapActivity.class, next(launcher)).setup().get();
        AppHost.idleUntil(() -> false, 3);
        settle(1000);
        print("MapActivity", map.getWindow().getDecorView());
        DrawerLayout drawer = map.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        settle(1000);
        print("MapActivity: drawer", map.findViewById(R.id.fragment_drawer));
        System.out.println();
    }
}
