/*
 * Gson-mapped GetYourGuide category holding an id, a name, an optional parent id and a tour count.
 * The private constructor leaves creation to deserialization, and the getters only read the
 * values.
 */
package com.elbedor.android.lib.tour.entities.gyg;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GyGCategory {
    @SerializedName("category_id")
    @Expose
    private long categoryId;
    @Expose
    private String name;
    @SerializedName("parent_id")
    @Expose
    private Long parentId;
    @SerializedName("number_of_tours")
    @Expose
    private int tourCount;

    private GyGCategory() {
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public Long getParentId() {
        return parentId;
    }

    public int getTourCount() {
        return tourCount;
    }

    @Override
    public String toString() {
        return "GyGCategory{" +
               "categoryId=" + categoryId +
               ", name='" + name + '\'' +
               ", parentId=" + parentId +
               ", tourCount=" + tourCount +
               '}';
    }
}
