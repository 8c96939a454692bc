package com.elbedor.android.lib.ui.fragments.supertypes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.AppBarLayout;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.helpers.ColorIntInterpolator;
import com.elbedor.android.lib.ui.listeners.ToolbarFadingOnAppBarLayoutOffsetChangedListener;

/**
 * This is the super type for fragments which act as navigation of the Discover feed.
 */
public class DiscoverNavigationFragment extends ElbedorFragment {

    // ===========================================================
    // Fields
    // ===========================================================

    protected Toolbar toolbar;
    /**
     * Stays null when the layout has no app bar. onResume then applies a null filter.
     */
    private ToolbarFadingOnAppBarLayoutOffsetChangedListener toolbarIconFadeManager;

    // ===========================================================
    // Lifecycle
    // ===========================================================

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // the toolbar
        toolbar = view.findViewById(R.id.discover_navigation_toolbar);

        final Context context = getContext();

        // set the fading of the navigation icon for the toolbar on scrolling/offset change
        AppBarLayout appBarLayout = view.findViewById(R.id.discover_navigation_appbarlayout);
        // Fades the navigation icon between the expanded and collapsed colors as the app bar
        // offset changes. Subclasses set the colors through the getters below.
        if (appBarLayout != null) {
            toolbarIconFadeManager = new ToolbarFadingOnAppBarLayoutOffsetChangedListener(
                    toolbar,
                    new ColorIntInterpolator(
                            0.7f,
                            0f,
                            getExpandedToolbarIconColor(context),
                            getCollapsedToolbarIconColor(context),
                            new AccelerateDecelerateInterpolator()),
                    null,
                    null,
                    null);
            appBarLayout.addOnOffsetChangedListener(toolbarIconFadeManager);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final FragmentActivity fragmentActivity = getLifecycleActivity();

        // Reapplied on every resume so the icon takes the fade manager's current filter. Without a
        // toolbar nothing is set.
        if (fragmentActivity != null && toolbar != null) {
            // filter for the toolbar navigation icon
            ColorFilter navigationIconColorFilter = toolbarIconFadeManager != null ? toolbarIconFadeManager.getNavigationIconColorFilter() : null;

            // set the navigation icon (back/up icon)
            Drawable upArrowDrawable = ContextCompat.getDrawable(fragmentActivity, R.drawable.ic_arrow_back);
            // ContextCompat.getDrawable may return null. The icon is then left unchanged, but the
            // click handling is still installed.
            if(upArrowDrawable != null) {
                upArrowDrawable.setColorFilter(navigationIconColorFilter);
                toolbar.setNavigationIcon(upArrowDrawable);
            }

            // set the functionality when doing a back/up action
            // action: popping backstack or navigating up
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = fragmentActivity.getSupportFragmentManager();
                    // Pops the top fragment when the back stack has entries. Otherwise it
                    // navigates up to the activity's declared parent.
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack();
                    } else {
                        NavUtils.navigateUpFromSameTask(fragmentActivity);
                    }
                }
            });
        }
    }

    // ===========================================================
    // Methods
    // ===========================================================

    /**
     * Get the color for the navigation icon of the toolbar in the expanded state.
     * @return The color in expanded state.
     */
    protected int getExpandedToolbarIconColor(Context context) {
        // Overridable hook. The default is a fixed white for the expanded state.
        return Color.WHITE;
    }

    /**
     * Get the color for the navigation icon in the collapsed state.
     * @return The color in collapsed state.
     */
    protected int getCollapsedToolbarIconColor(Context context) {
        return ContextCompat.getColor(context, R.color.color_toolbar_secondary);
    }

}
