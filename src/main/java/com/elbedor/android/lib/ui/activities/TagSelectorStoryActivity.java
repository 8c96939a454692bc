package com.elbedor.android.lib.ui.activities;

import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubUserTag;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.TagSelectorFragment;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverContentFragment;

/**
 * The interest picker (hosts TagSelectorFragment). Started with the extra CAME_FROM ("interest_request_story" from an
 * interest-request message, with that message's extras; "opened_manually" from the Discover list). Up closes it.
 */
public class TagSelectorStoryActivity extends ElbedorActivity implements DiscoverContentFragment.ToolbarConfigurator {

    private static final String FRAGMENT_TAG = "TagSelectorFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_discover);

        TagSelectorFragment fragment = (TagSelectorFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new TagSelectorFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_discover_container, fragment, FRAGMENT_TAG)
                    .commit();
        }
        fragment.setSource("interest_request_story".equals(getIntent().getStringExtra(TagSelectorFragment.EXTRA_CAME_FROM))
                ? HubUserTag.UserTagUpdateSource.InterestRequestMessage
                : HubUserTag.UserTagUpdateSource.InterestSelectionScreen);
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
