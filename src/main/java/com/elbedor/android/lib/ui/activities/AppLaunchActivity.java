package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.viewpager.widget.ViewPager;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.ElbedorAppLaunchInit;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeepLinkHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.adapters.OnboardingAdapter;
import com.elbedor.android.lib.ui.fragments.OnBoardingFragment;

/**
 * The launcher screen. Records what launched the app, waits for the app launch init, shows the onboarding on the
 * first start, and then forwards to the map screen (or to the target of a deep link).
 */
public class AppLaunchActivity extends ElbedorActivity
        implements ElbedorAppLaunchInit.AppLaunchInitListener, OnBoardingFragment.OnBoardingListener {

    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onboarding pages restored by the pager get their listener back
        getSupportFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
                if (fragment instanceof OnBoardingFragment) {
                    ((OnBoardingFragment) fragment).setListener(AppLaunchActivity.this);
                }
            }
        });

        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();
        if (savedInstanceState == null) {
            String trigger = intent.getStringExtra(Const.EXTRA_APP_LAUNCH_TRIGGER);
            if (trigger == null && intent.getData() != null) {
                trigger = Const.EXTRA_APP_LAUNCH_TRIGGER_VALUE_DEEPLINK;
            }
            CityMaps2GoApplication.get().setAppLaunchTrigger(trigger);
        }

        setContentView(R.layout.activity_app_launch);
        pager = findViewById(R.id.vp_onboarding);

        Boolean result = ElbedorAppLaunchInit.init(this);
        if (result != null) {
            onAppLaunchInitDone(result, ElbedorAppLaunchInit.getThrowable());
        }
    }

    @Override
    public void onAppLaunchInitDone(boolean success, Throwable t) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (!success) {
            Logger.e("AppLaunchActivity.onAppLaunchInitDone", "app launch init failed", t);
        }

        if (PreferenceHelper.getInstance(this).getOnboardingLastShownVersion() == -1) {
            showOnboarding();
        } else {
            launchMainScreen();
        }
    }

    private void showOnboarding() {
        findViewById(R.id.pb_app_launch).setVisibility(View.GONE);
        // the tree has no source for the GDPR notice decision: new users get the regular onboarding
        pager.setAdapter(new OnboardingAdapter(getSupportFragmentManager(), false, this));
        pager.setVisibility(View.VISIBLE);
    }

    private void onOnboardingDone() {
        PreferenceHelper.getInstance(this).setOnboardingLastShownVersion();
    }

    /**
     * Starts the target of the deep link this activity was started with, or else the map, and finishes.
     */
    private void launchMainScreen() {
        Intent intent = null;
        Uri uri = getIntent().getData();
        if (uri != null) {
            intent = DeepLinkHelper.getDeeplinkIntent(this, uri, getIntent());
        }
        if (intent == null) {
            intent = MapActivity.getDefaultIntent(this);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void goToPage(OnboardingAdapter.OnboardingPage page) {
        pager.setCurrentItem(page.ordinal());
    }

    @Override
    public void launchMap() {
        onOnboardingDone();
        launchMainScreen();
    }

    @Override
    public void launchMapDownload(int mapId, boolean includeWiki) {
        onOnboardingDone();
        // the onboarding already asked for map and wiki or map only: no size choice dialog
        boolean started = MapManager.getInstance().startMapDownload(this, mapId, true, includeWiki,
                Const.EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_GUIDE_TUTORIAL, true, false, null);
        if (started) {
            launchMainScreen();
        }
        // otherwise MapManager shows why (offline, no space, paywall) and the onboarding stays
    }

    @Override
    public void launchBrowseMaps() {
        onOnboardingDone();
        startActivities(new Intent[]{
                MapActivity.getDefaultIntent(this),
                AllMapsActivity.getBrowseIntent(this, Const.EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_ONBOARDING_DOWNLOAD_MAPS_BUTTON)
        });
        finish();
    }
}
