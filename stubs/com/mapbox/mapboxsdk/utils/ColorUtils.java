// Stand-in for com.mapbox.mapboxsdk.utils.ColorUtils of the Mapbox Maps SDK 9.2: colour ints to style strings.
package com.mapbox.mapboxsdk.utils;

import android.graphics.Color;

import java.util.Locale;

public class ColorUtils {

    /** An Android colour int as a style "rgba(r, g, b, a)" string, alpha from 0 to 1. */
    public static String colorToRgbaString(int color) {
        return String.format(Locale.US, "rgba(%d, %d, %d, %.3f)",
                Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }
}
