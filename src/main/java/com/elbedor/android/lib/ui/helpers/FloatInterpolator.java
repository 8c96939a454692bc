package com.elbedor.android.lib.ui.helpers;

import android.animation.TimeInterpolator;

/**
 * Interpolation that represents a stretch of a float value along a path. Interpolating to an x-value on-screen
 * will give a value on the stretch to use instead.
 */
public class FloatInterpolator extends Interpolator<Float> {

    private final float differential;

    /**
     * Constructs an interpolator with differential along a range.
     * @param xStart Start of range x-value.
     * @param xEnd End of range x-value.
     * @param start Value associated with start of range.
     * @param end Value associated with end of range.
     */
    public FloatInterpolator(float xStart, float xEnd, final float start, final float end, TimeInterpolator interpolator) {
        super(xStart, xEnd, start, end, interpolator);

        // E.g. start 0, end 10, xStart 100, xEnd 200 gives 0.1 per unit, so x 150 with a linear
        // interpolator yields 5.
        differential = (end - start) / xDiff;
    }

    /**
     * Returns the interpolated value associated with the given x-value.
     * @param f An x-value (within the range specified when constructing the
     *              interpolator) to be interpolated.
     * @return The value associated with the x-value, interpolated from start to end.
     */
    @Override
    public Float getInterpolation(float f) {
        // Result stays between start and end only while the time interpolator returns 0..1.
        return start + differential * (interpolateX(f) - xStart);
    }
}
