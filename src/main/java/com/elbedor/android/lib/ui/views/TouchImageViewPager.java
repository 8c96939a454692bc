package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager of {@link TouchImageView}s: a horizontal drag goes to the current image as long as it is zoomed and can
 * still be panned that way; otherwise it turns the page.
 */
public class TouchImageViewPager extends ViewPager {

    public TouchImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            return v.canScrollHorizontally(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
