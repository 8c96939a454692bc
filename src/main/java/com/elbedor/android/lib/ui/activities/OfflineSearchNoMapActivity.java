/*
 * Hosts the fragment shown when an offline search has no map to use. The fragment reports back
 * through the Listener callbacks, and each callback replaces the pending result. Whatever was
 * reported last is therefore what the caller receives once the activity finishes, and if nothing
 * was reported the caller gets the default cancelled result.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.OfflineSearchNoMapFragment;

public class OfflineSearchNoMapActivity extends ElbedorActivity
                                        implements OfflineSearchNoMapFragment.Listener {

    /**
     * Custom result codes sit above RESULT_FIRST_USER (which is 1), giving 2 for retry and 3 for a
     * chosen map.
     */
    public static final int RESULT_RETRY = RESULT_FIRST_USER + 1;
    public static final int RESULT_MAP_SELECTED = RESULT_FIRST_USER + 2;

    public static final String RESULT_EXTRA_SELECTED_MAP_ID = "EXTRA_SELECTED_MAP_ID";

    private static final String EXTRA_TITLE = "EXTRA_TITLE";

    public static Intent getDefaultIntent(Context context, String title) {
        Intent intent = new Intent(context, OfflineSearchNoMapActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // The title is only written when it is non-null. onCreate checks hasExtra, so a missing
        // title leaves the activity's default title.
        if (title != null) {
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_offline_search_no_map);

        Intent intent = getIntent();
        String title = null;
        if (intent != null && intent.hasExtra(Intent.EXTRA_TITLE)) {
            title = intent.getStringExtra(Intent.EXTRA_TITLE);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Applied after the toolbar has been installed as the support action bar.
        if (title != null) {
            this.setTitle(title);
        }

        setResult(RESULT_CANCELED);
    }

    @Override
    public void onRetry() {
        // Sets the result without finishing, so the activity stays open until it is finished
        // elsewhere.
        setResult(RESULT_RETRY);
    }

    @Override
    public void onOfflineMapSelected(int mapId) {
        Intent intent = new Intent();
        // The chosen map id goes into a fresh result intent under RESULT_EXTRA_SELECTED_MAP_ID, so
        // the caller reads it with getIntExtra.
        intent.putExtra(RESULT_EXTRA_SELECTED_MAP_ID, mapId);
        setResult(RESULT_MAP_SELECTED, intent);
    }
}
