package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.SubstituteMapsFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Offers the substitutes of downloaded maps that are no longer renderable (or no longer available) and downloads
 * the ones the user keeps selected.
 */
public class SubstituteMapsActivity extends ElbedorActivity implements SubstituteMapsFragment.MapSelectionChangeListener {

    private static final String FRAGMENT_TAG = "substitute_maps";

    private SubstituteMapsFragment fragment;

    public static Intent getDefaultIntent(Context context, Map<DownloadedMap, AvailableMap> mapSubstitutions) {
        Intent intent = new Intent(context, SubstituteMapsActivity.class);
        SubstituteMapsFragment.addMapSubstitutionsToIntent(intent, mapSubstitutions);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_substitute_maps);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.substitute_maps_title);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragment = (SubstituteMapsFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new SubstituteMapsFragment();
            fragmentManager.beginTransaction().add(R.id.fl_substitute_maps_container, fragment, FRAGMENT_TAG).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_substitute_maps, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem download = menu.findItem(R.id.menu_substitute_maps_download);
        if (download != null) {
            Map<DownloadedMap, AvailableMap> selected = fragment != null ? fragment.getSelectedMapSubstitutions() : null;
            download.setEnabled(selected != null && !selected.isEmpty());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_substitute_maps_download) {
            downloadSelectedMaps();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void mapSelectionChanged() {
        invalidateOptionsMenu();
    }

    private void downloadSelectedMaps() {
        Map<DownloadedMap, AvailableMap> selected = fragment.getSelectedMapSubstitutions();
        if (selected == null || selected.isEmpty()) {
            return;
        }
        // one substitute may replace several downloaded maps
        final List<AvailableMap> maps = new ArrayList<>(new HashSet<>(selected.values()));
        final int[] numStarted = {0};
        MapManager.StartMapDownloadListener listener = new MapManager.StartMapDownloadListener() {
            @Override
            public void onMapDownloadStarted(AvailableMap map, boolean mapRequested, boolean articlesRequested) {
                numStarted[0]++;
                if (numStarted[0] == maps.size() && !isFinishing()) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        };
        for (AvailableMap map : maps) {
            // several maps at once: no per-map size dialog; the paywall checks stay
            if (!MapManager.getInstance().startMapDownload(this, map.getMapId(),
                    Const.EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_SUBSTITUTE_MAPS_DIALOG, true, false, listener)) {
                // a dialog tells the user why (offline, out of free maps)
                break;
            }
        }
    }
}
