package com.elbedor.android.lib.poi.entities.onlinealgolia;

import com.google.gson.annotations.Expose;

/**
 * The "_geoloc" attribute of an online Algolia record.
 */
public class GeoLocation {

    @Expose private double lat;
    @Expose private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    @Override
    public String toString() {
        return "GeoLocation{lat=" + lat + ", lng=" + lng + "}";
    }
}
