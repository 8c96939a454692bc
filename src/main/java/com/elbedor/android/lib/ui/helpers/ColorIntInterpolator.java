package com.elbedor.android.lib.ui.helpers;

import android.animation.TimeInterpolator;
import android.graphics.Color;

/**
 * Interpolation that represents a stretch of colored pixels. Interpolating to an x-value on-screen will give a new
 * color-int to use instead.
 */
public class ColorIntInterpolator extends Interpolator<Integer> {

    private final float alphaDifferential;
    private final float redDifferential;
    private final float greenDifferential;
    private final float blueDifferential;

    /**
     * Constructs an interpolator with the correct differentials over a range.
     * @param xStart Start of range x-value.
     * @param xEnd End of range x-value.
     * @param start Value associated with start of range.
     * @param end Value associated with end of range.
     */
    public ColorIntInterpolator(float xStart, float xEnd, final int start, final int end, TimeInterpolator interpolator) {
        super(xStart, xEnd, start, end, interpolator);

        // Per-channel change per x unit; xDiff is negative when xEnd < xStart. E.g. alpha 0 to 255
        // over xDiff 100 gives 2.55.
        alphaDifferential = (float) (Color.alpha(end) - Color.alpha(start)) / xDiff;
        redDifferential = (float) (Color.red(end) - Color.red(start)) / xDiff;
        greenDifferential = (float) (Color.green(end) - Color.green(start)) / xDiff;
        blueDifferential = (float) (Color.blue(end) - Color.blue(start)) / xDiff;
    }

    /**
     * Returns the interpolated value associated with the given x-value.
     * @param value An x-value (within the range specified when constructing the
     *              interpolator) to be interpolated.
     * @return The value associated with the x-value, interpolated from path start and end.
     */
    @Override
    public Integer getInterpolation(float value) {
        // Offset from xStart after easing; it lies within the range only while the time
        // interpolator returns 0..1.
        final float valueDiff = (interpolateX(value) - xStart);

        // Casting to int truncates each channel toward zero, so 127.5 becomes 127.
        return Color.argb((int) (Color.alpha(start) + alphaDifferential * valueDiff),
                (int) (Color.red(start) + redDifferential * valueDiff),
                (int) (Color.green(start) + greenDifferential * valueDiff),
                (int) (Color.blue(start) + blueDifferential * valueDiff));
    }
}
