package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.DiscoverListFragment;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverContentFragment;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverNavigationFragment;

/**
 * The Discover feed: starts with the message list; navigation fragments (bookmarks, destinations, one destination)
 * and message contents replace each other on the back stack.
 */
public class DiscoverActivity extends ElbedorActivity {

    private static final String EXTRA_VISIBLE_MAP_BOUNDS = "EXTRA_VISIBLE_MAP_BOUNDS";

    /**
     * @param visibleMapBounds the bounds visible on the map, to put the nearest destination first (may be null)
     */
    public static Intent getDefaultIntent(Context context, BoundingBox visibleMapBounds) {
        Intent intent = new Intent(context, DiscoverActivity.class);
        if (visibleMapBounds != null) {
            intent.putExtra(EXTRA_VISIBLE_MAP_BOUNDS, visibleMapBounds);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_discover);

        if (savedInstanceState == null) {
            BoundingBox visibleMapBounds = getIntent().getParcelableExtra(EXTRA_VISIBLE_MAP_BOUNDS);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_discover_container, DiscoverListFragment.newInstance(false, visibleMapBounds))
                    .commit();
        }
    }

    public void showNavigationFragment(DiscoverNavigationFragment fragment) {
        showFragment(fragment);
    }

    public void showContentFragment(DiscoverContentFragment fragment) {
        showFragment(fragment);
    }

    private void showFragment(androidx.fragment.app.Fragment fragment) {
        if (isFinishing() || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_discover_container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
