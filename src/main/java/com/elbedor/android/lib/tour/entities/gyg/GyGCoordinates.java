package com.elbedor.android.lib.tour.entities.gyg;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GyGCoordinates {

    @Expose
    private double lat;
    @Expose
    @SerializedName("long")
    private double lng;

    private GyGCoordinates() {
    }

    @Override
    public String toString() {
        return "GyGCoordinates{" +
               "lat=" + lat +
               ", lng=" + lng +
               '}';
    }
}
