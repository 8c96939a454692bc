package com.elbedor.android.lib.ui.helpers;

import android.animation.TimeInterpolator;

/**
 * Interpolation that represents a stretch of pixels. Interpolating to an x-value on-screen will give a new
 * value to use instead. This helper also provides abstract functionality to help calculate
 * interpolations.
 */
public abstract class Interpolator<InterpolatableType> {

    final float xStart;
    final float xDiff;

    final InterpolatableType start;
    final InterpolatableType end;

    private TimeInterpolator interpolator;


    /**
     * Constructs an interpolator with the correct differentials over a range.
     * @param xStart Start of range x-value.
     * @param xEnd End of range x-value.
     * @param start Value associated with start of range.
     * @param end Value associated with end of range.
     */
    public Interpolator(float xStart, float xEnd, InterpolatableType start, InterpolatableType end, TimeInterpolator interpolator) {
        // Prevents a zero xDiff, which every subclass divides by.
        if (xStart == xEnd) {
            throw new IllegalArgumentException("Parameters xStart and xEnd cannot be equal");
        }

        this.xStart = xStart;
        xDiff = xEnd - xStart;

        this.start = start;
        this.end = end;

        this.interpolator = interpolator;
    }

    /**
     * Returns the interpolated value associated with the given x-value.
     * @param value An x-value (within the range specified when constructing the
     *              interpolator) to be interpolated.
     * @return The value associated with the x-value, interpolated from start to end.
     */
    public abstract InterpolatableType getInterpolation(float value);

    float interpolateX(float value) {
        // Normalizes to a 0..1 fraction and clamps values outside the range to its ends. E.g.
        // xStart 100, xDiff 200, value 150 gives 0.25.
        final float clampedValue = Math.min(Math.max((value - xStart) / xDiff, 0), 1);
        // Maps the eased fraction back to an x-value so subclasses can apply plain linear slopes.
        return xStart + xDiff * interpolator.getInterpolation(clampedValue);
    }
}
