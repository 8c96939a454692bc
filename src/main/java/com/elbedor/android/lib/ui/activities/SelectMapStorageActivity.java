package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.SelectMapStorageFragment;

/**
 * Lets the user pick the storage location of the maps. Saving a new choice returns
 * {@link #RESULT_STORAGE_LOCATION_SELECTED} with the chosen {@link MapManager.StorageLocation} in
 * {@link #EXTRA_STORAGE_LOCATION}.
 */
public class SelectMapStorageActivity extends ElbedorActivity implements SelectMapStorageFragment.SelectMapStorageListener {

    public static final int RESULT_STORAGE_LOCATION_SELECTED = 2;
    public static final String EXTRA_STORAGE_LOCATION = "extra_storage_location";

    private static final String FRAGMENT_TAG = "select_map_storage";
    private static final String STATE_SELECTED_LOCATION = "selected_location";

    private MapManager.StorageLocation selectedLocation;
    private boolean saveEnabled;

    public static Intent getDefaultIntent(Context context) {
        return new Intent(context, SelectMapStorageActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_map_storage);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.storage_settings);

        if (savedInstanceState != null) {
            selectedLocation = savedInstanceState.getParcelable(STATE_SELECTED_LOCATION);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            fragmentManager.beginTransaction().add(R.id.fl_select_map_storage_container, new SelectMapStorageFragment(), FRAGMENT_TAG).commit();
        }

        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_SELECTED_LOCATION, selectedLocation);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_map_storage, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem save = menu.findItem(R.id.menu_select_map_storage_save);
        if (save != null) {
            save.setEnabled(saveEnabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_select_map_storage_save) {
            if (selectedLocation != null) {
                Intent data = new Intent();
                data.putExtra(EXTRA_STORAGE_LOCATION, selectedLocation);
                setResult(RESULT_STORAGE_LOCATION_SELECTED, data);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStorageLocationSelected(MapManager.StorageLocation selectedLocation) {
        this.selectedLocation = selectedLocation;
    }

    @Override
    public void enableSaveButton(boolean enabled) {
        saveEnabled = enabled;
        invalidateOptionsMenu();
    }
}
