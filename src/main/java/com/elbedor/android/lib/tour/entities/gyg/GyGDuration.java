/*
 * Gson-mapped GetYourGuide duration: a float amount plus the unit it is counted in, so 1.5 with
 * hour means ninety minutes.
 */
package com.elbedor.android.lib.tour.entities.gyg;

import com.google.gson.annotations.Expose;

public class GyGDuration {

    @Expose
    private float duration;
    @Expose
    private GyGDuration.Unit unit;

    private GyGDuration() {
    }

    public float getDuration() {
        return duration;
    }

    public Unit getUnit() {
        return unit;
    }

    @Override
    public String toString() {
        return "GyGDuration{" +
               "duration=" + duration +
               ", unit=" + unit +
               '}';
    }

    /**
     * Constant names are lowercase because Gson matches them against the JSON text by name.
     */
    public enum Unit {
        day, hour, minute
    }

}
