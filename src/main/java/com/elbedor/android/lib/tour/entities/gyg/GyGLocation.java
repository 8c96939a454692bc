/*
 * Gson-mapped GetYourGuide location with an id, a kind, local and English names, a city, a country
 * code, coordinates, an optional parent and a viewport. The constructor is private, so instances
 * come only from deserialization, and each field has a read-only getter.
 */
package com.elbedor.android.lib.tour.entities.gyg;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GyGLocation {

    @SerializedName("location_id")
    @Expose
    private long locationId;
    @Expose
    private Type type;
    @Expose
    private String name;
    /**
     * Several JSON keys differ from the field names: english_name fills name_en, and country fills
     * countryIsoCode.
     */
    @SerializedName("english_name")
    @Expose
    private String name_en;
    @Expose
    private String city;
    @SerializedName("country")
    @Expose
    private String countryIsoCode;
    @Expose
    private GyGCoordinates coordinates;
    @SerializedName("parent_id")
    @Expose
    private Long parentId;
    @Expose
    private GyGViewport viewport;

    private GyGLocation() {
    }

    public long getLocationId() {
        return locationId;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getName_en() {
        return name_en;
    }

    public String getCity() {
        return city;
    }

    public String getCountryIsoCode() {
        return countryIsoCode;
    }

    public GyGCoordinates getCoordinates() {
        return coordinates;
    }

    public Long getParentId() {
        return parentId;
    }

    public GyGViewport getViewport() {
        return viewport;
    }

    @Override
    public String toString() {
        return "GyGLocation{" +
               "locationId=" + locationId +
               ", type=" + type +
               ", name='" + name + '\'' +
               ", name_en='" + name_en + '\'' +
               ", city='" + city + '\'' +
               ", countryIsoCode='" + countryIsoCode + '\'' +
               ", coordinates=" + coordinates +
               ", parentId=" + parentId +
               ", viewport=" + viewport +
               '}';
    }

    /**
     * Gson maps the type value onto these constants by their exact uppercase names.
     */
    public enum Type {
        AREA, CITY, POI
    }
}
