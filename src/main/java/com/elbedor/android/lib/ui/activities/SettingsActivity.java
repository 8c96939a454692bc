package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.SettingsFragment;

/**
 * The settings screen. The storage settings intent opens the map storage selection right away.
 */
public class SettingsActivity extends ElbedorActivity {

    private static final String EXTRA_SHOW_STORAGE_SETTINGS = "EXTRA_SHOW_STORAGE_SETTINGS";
    private static final String FRAGMENT_TAG = "settings";

    public static Intent getDefaultIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    public static Intent getStorageSettingsIntent(Context context) {
        Intent intent = getDefaultIntent(context);
        intent.putExtra(EXTRA_SHOW_STORAGE_SETTINGS, true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        SettingsFragment fragment = (SettingsFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new SettingsFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.ll_settings_container, fragment, FRAGMENT_TAG)
                    .commitNow();

            if (getIntent().getBooleanExtra(EXTRA_SHOW_STORAGE_SETTINGS, false)) {
                fragment.showSelectStorageDialog();
            }
        }
    }
}
