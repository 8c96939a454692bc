package com.elbedor.android.lib.ui.listeners;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.ui.helpers.ColorIntInterpolator;
import com.elbedor.android.lib.ui.helpers.FloatInterpolator;
import com.google.android.material.appbar.AppBarLayout;

/**
 * Fades the toolbar's look while its AppBarLayout collapses. The interpolators are asked for the value at the
 * expansion x = 1 - |offset| / total scroll range: 1 when the app bar is fully expanded, 0 when it is collapsed.
 * Each interpolator may be null, then that part of the toolbar is left alone.
 */
public class ToolbarFadingOnAppBarLayoutOffsetChangedListener implements AppBarLayout.OnOffsetChangedListener {

    private static final float EXPANDED = 1f;

    private final Toolbar toolbar;
    private final ColorIntInterpolator navigationIconColorInterpolator;
    private final ColorIntInterpolator menuIconsColorInterpolator;
    private final ColorIntInterpolator titleColorInterpolator;
    private final FloatInterpolator backgroundAlphaInterpolator;

    private ColorFilter navigationIconColorFilter;
    private ColorFilter menuIconsColorFilter;

    /**
     * @param toolbar                         the toolbar to fade
     * @param navigationIconColorInterpolator colour of the navigation (up) icon
     * @param menuIconsColorInterpolator      colour of the action icons and the overflow icon
     * @param titleColorInterpolator          colour of the title
     * @param backgroundAlphaInterpolator     alpha (0..1) of the toolbar's background
     */
    public ToolbarFadingOnAppBarLayoutOffsetChangedListener(Toolbar toolbar,
                                                            ColorIntInterpolator navigationIconColorInterpolator,
                                                            ColorIntInterpolator menuIconsColorInterpolator,
                                                            ColorIntInterpolator titleColorInterpolator,
                                                            FloatInterpolator backgroundAlphaInterpolator) {
        this.toolbar = toolbar;
        this.navigationIconColorInterpolator = navigationIconColorInterpolator;
        this.menuIconsColorInterpolator = menuIconsColorInterpolator;
        this.titleColorInterpolator = titleColorInterpolator;
        this.backgroundAlphaInterpolator = backgroundAlphaInterpolator;

        // until the first offset arrives the app bar counts as expanded
        updateColorFilters(EXPANDED);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int totalScrollRange = appBarLayout.getTotalScrollRange();
        float expansion = totalScrollRange > 0 ? 1f - Math.abs(verticalOffset) / (float) totalScrollRange : EXPANDED;
        updateColorFilters(expansion);

        if (toolbar == null) {
            return;
        }

        if (navigationIconColorFilter != null) {
            Drawable navigationIcon = toolbar.getNavigationIcon();
            if (navigationIcon != null) {
                navigationIcon.setColorFilter(navigationIconColorFilter);
            }
        }

        if (menuIconsColorFilter != null) {
            Drawable overflowIcon = toolbar.getOverflowIcon();
            if (overflowIcon != null) {
                overflowIcon.setColorFilter(menuIconsColorFilter);
            }
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.setColorFilter(menuIconsColorFilter);
                }
            }
        }

        if (titleColorInterpolator != null) {
            toolbar.setTitleTextColor(titleColorInterpolator.getInterpolation(expansion));
        }

        if (backgroundAlphaInterpolator != null) {
            Drawable background = toolbar.getBackground();
            if (background != null) {
                background.setAlpha(Math.round(255 * backgroundAlphaInterpolator.getInterpolation(expansion)));
            }
        }
    }

    /**
     * @return the filter that gives the navigation icon its colour for the current offset, or null when the navigation
     * icon is not faded
     */
    public ColorFilter getNavigationIconColorFilter() {
        return navigationIconColorFilter;
    }

    private void updateColorFilters(float expansion) {
        if (navigationIconColorInterpolator != null) {
            navigationIconColorFilter = new PorterDuffColorFilter(
                    navigationIconColorInterpolator.getInterpolation(expansion), PorterDuff.Mode.SRC_ATOP);
        }
        if (menuIconsColorInterpolator != null) {
            menuIconsColorFilter = new PorterDuffColorFilter(
                    menuIconsColorInterpolator.getInterpolation(expansion), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
