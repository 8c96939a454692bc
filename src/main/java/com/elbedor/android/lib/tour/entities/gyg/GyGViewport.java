package com.elbedor.android.lib.tour.entities.gyg;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GyGViewport {

    @Expose
    @SerializedName("ne_lat")
    private double neLat;
    @Expose
    @SerializedName("ne_long")
    private double neLng;
    @Expose
    @SerializedName("sw_lat")
    private double swLat;
    @Expose
    @SerializedName("sw_long")
    private double swLng;

    private GyGViewport() {
    }

    @Override
    public String toString() {
        return "GyGViewport{" +
               "neLat=" + neLat +
               ", neLng=" + neLng +
               ", swLat=" + swLat +
               ", swLng=" + swLng +
               '}';
    }
}
