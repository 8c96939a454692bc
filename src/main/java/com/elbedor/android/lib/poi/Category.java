/*
 * Declares what a place category exposes: its id, localized names, icon, header and color resource
 * ids, default zoom level and level, flags for special kinds, a tracking name and its parent
 * category.
 */
package com.elbedor.android.lib.poi;

public interface Category {
    String getCategoryIdString();

    String getLocalizedName();

    String getLocalizedPluralName();

    int getCategoryIconDrawableResourceId();

    int getCategoryHeaderIconDrawableResourceId();

    int getColorResourceId();

    double getDefaultZoomLevel();

    int getLevel();

    boolean isSubwayEntranceCategory();

    boolean isRoadCategory();

    boolean isWikiCategory();

    boolean isHotelCategory();

    boolean isDestinationCategory();

    int getPlaceCategoryIconDrawableResourceId();

    int getSavedPlaceCategoryIconDrawableResourceId();

    String getTrackingName();

    Category getParentCategory();
}
