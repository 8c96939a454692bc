package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.MonetizationStoryFragment;
import com.elbedor.android.lib.ui.fragments.PoiStoryFragment;
import com.elbedor.android.lib.ui.fragments.TutorialStoryFragment;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverContentFragment;

/**
 * Shows one Discover message on its own (from a POI screen). The content fragment takes the message from this
 * activity's extras; up closes the screen.
 */
public class DiscoverStoryActivity extends ElbedorActivity implements DiscoverContentFragment.ToolbarConfigurator {

    private static final String EXTRA_DISCOVER_MESSAGE = "EXTRA_DISCOVER_MESSAGE";
    private static final String FRAGMENT_TAG = "DiscoverStoryFragment";

    public static Intent getDefaultIntent(Context context, HubMessage message) {
        Intent intent = new Intent(context, DiscoverStoryActivity.class);
        intent.putExtras(DiscoverContentFragment.getArguments(message));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_discover);

        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            HubMessage message = getIntent().getParcelableExtra(EXTRA_DISCOVER_MESSAGE);
            DiscoverContentFragment fragment = null;
            if (message != null && message.getType() != null) {
                switch (message.getType()) {
                    case SinglePoi:
                    case MultiPoi:
                    case Web:
                        fragment = new PoiStoryFragment();
                        break;
                    case Tutorial:
                        fragment = new TutorialStoryFragment();
                        break;
                    case Monetization:
                        fragment = new MonetizationStoryFragment();
                        break;
                    default:
                        break;
                }
            }
            if (fragment == null) {
                finish();
                return;
            }
            // no arguments: the fragment reads the message from the intent
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_discover_container, fragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void configureUpAction(Toolbar toolbar, ColorFilter colorFilter) {
        Drawable upArrowDrawable = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        if (upArrowDrawable != null) {
            upArrowDrawable.setColorFilter(colorFilter);
            toolbar.setNavigationIcon(upArrowDrawable);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
