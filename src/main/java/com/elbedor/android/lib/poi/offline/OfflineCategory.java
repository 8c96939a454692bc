/*
 * Models a point-of-interest category read from the offline database, in a hierarchy of up to
 * three levels linked by parent references. The cursor constructor decides the level by comparing
 * the category id with the row's column 3 and column 12 ids. That choice sets which columns give
 * the name, sort order and hidden flag. Ancestors come from OfflineCategorySingleton.getCategory.
 * Flag, zoom, icon and color queries walk from this category up the parent chain and stop at the
 * first match. All of them except getDefaultZoomLevel cache the result in a field, and each has a
 * fixed fallback.
 */
package com.elbedor.android.lib.poi.offline;

import android.database.Cursor;
import android.graphics.Color;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.lib.db.OfflineCategorySingleton;
import com.elbedor.android.lib.poi.Category;

import java.util.HashMap;
import java.util.HashSet;

public class OfflineCategory implements Category {

    public static final int OFFLINE_CATEGORY_USER_PIN = 100001;
    public static final int OFFLINE_CATEGORY_PLACE = 100002;

    private static final int OFFLINE_CATEGORY_ID_ACCOMMODATION = 14;
    private static final int OFFLINE_CATEGORY_WIKI = 20100;
    private static final int OFFLINE_CATEGORY_SUBWAY_ENTRANCE = 1954;
    public static final int OFFLINE_CATEGORY_ID_ADDRESSES = 15;

    /**
     * Category ids treated as roads. isRoadCategory is true when this category or any ancestor is
     * in this set.
     */
    private static final HashSet<Integer> OFFLINE_CATEGORIES_ROAD = new HashSet<>();
    // category id -> default zoom level
    private static final HashMap<Integer, Double> OFFLINE_CATEGORIES_DESTINATION = new HashMap<>();

    /**
     * Filled once when the class loads; the rest of this class only reads these tables.
     */
    static
    {
        OFFLINE_CATEGORIES_ROAD.add(1275);
        OFFLINE_CATEGORIES_ROAD.add(1279);
        OFFLINE_CATEGORIES_ROAD.add(1281);
        OFFLINE_CATEGORIES_ROAD.add(1285);
        OFFLINE_CATEGORIES_ROAD.add(1286);

        OFFLINE_CATEGORIES_DESTINATION.put(4238, 10.0);
        OFFLINE_CATEGORIES_DESTINATION.put(3330, 10.0);
        OFFLINE_CATEGORIES_DESTINATION.put(3275, 10.0);
        OFFLINE_CATEGORIES_DESTINATION.put(3277, 10.0);
        OFFLINE_CATEGORIES_DESTINATION.put(6413, 10.0);
        OFFLINE_CATEGORIES_DESTINATION.put(8008, 14.0);
        OFFLINE_CATEGORIES_DESTINATION.put(11931, 10.0);
        OFFLINE_CATEGORIES_DESTINATION.put(61027, 10.0);
        OFFLINE_CATEGORIES_DESTINATION.put(2465, 8.0);
        OFFLINE_CATEGORIES_DESTINATION.put(1930, 10.0);
        OFFLINE_CATEGORIES_DESTINATION.put(2464, 7.0);
        OFFLINE_CATEGORIES_DESTINATION.put(1312, 10.0);
        OFFLINE_CATEGORIES_DESTINATION.put(1934, 12.0);
        OFFLINE_CATEGORIES_DESTINATION.put(1932, 11.0);
        OFFLINE_CATEGORIES_DESTINATION.put(1935, 10.0);
    }

    private int categoryId;
    private int sortOrder;
    private boolean hideFromList;
    /**
     * Null when the row lacks any of the four ARGB columns. Always null for level 2 and level 3
     * categories built from a cursor.
     */
    private Integer color;
    /**
     * Null for level 1 cursor categories, which ends every ancestor walk in this class.
     */
    private OfflineCategory parentCategory;
    private String name;
    private String namePlural;
    private int level;
    /**
     * Tri-state caches: null means the ancestor walk has not run yet. After the first call, each
     * holds the final answer.
     */
    private Boolean isHotelCategory = null;
    private Boolean isWikiCategory = null;
    private Boolean isSubwayEntranceCategory = null;
    private Boolean isRoadCategory = null;
    private Boolean isDestinationCategory = null;

    /**
     * Stores the values as given with no lookups. The level and parent are not checked against
     * each other.
     */
    public OfflineCategory(int categoryId, String name, String namePlural, int sortOrder, boolean hideFromList, Integer color, int level, OfflineCategory parentCategory) {
        this.categoryId = categoryId;
        this.name = name;
        this.namePlural = namePlural;
        this.sortOrder = sortOrder;
        this.hideFromList = hideFromList;
        this.color = color;
        this.level = level;
        this.parentCategory = parentCategory;
    }

    /**
     * Reads the current cursor row without moving it. The parent for level 2 and 3 must be
     * obtainable from OfflineCategorySingleton by id.
     */
    public OfflineCategory(int categoryId, Cursor cursor, OfflineCategorySingleton offlineCategorySingleton) {
        this.categoryId = categoryId;

        int parentId = cursor.getInt(3);
        int grandParentId = cursor.getInt(12);

        // Checked before the column 12 comparison. For example, id 40 with column 3 = 40 becomes
        // level 1 whatever column 12 holds.
        if (categoryId == parentId) {
            // level 1 category

            name = cursor.getString(5);
            namePlural = cursor.getString(6);
            sortOrder = cursor.getInt(4);
            hideFromList = (cursor.getInt(7) == 1);

            // Color.argb takes alpha first, so column 11 is alpha and columns 8, 9 and 10 are red,
            // green and blue.
            if (!cursor.isNull(8) && !cursor.isNull(9) && !cursor.isNull(10) && !cursor.isNull(11)) {
                color = Color.argb(cursor.getInt(11), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10));
            }
            else {
                color = null;
            }

            level = 1;
            parentCategory = null;
        } else if (categoryId == grandParentId) {
            // level 2 category
            name = cursor.getString(14);
            namePlural = cursor.getString(15);
            sortOrder = cursor.getInt(13);
            hideFromList = (cursor.getInt(16) == 1);

            color = null;

            level = 2;
            // The parent is the category whose id is in column 3.
            parentCategory = offlineCategorySingleton.getCategory(parentId);
        } else {
            // level 3 category
            name = cursor.getString(17);
            namePlural = cursor.getString(18);
            // Sort order and hidden flag come from columns 1 and 2 here, not the level 1 columns.
            sortOrder = cursor.getInt(1);
            hideFromList = (cursor.getInt(2) == 1);

            color = null;

            level = 3;
            // The parent is the category whose id is in column 12.
            parentCategory = offlineCategorySingleton.getCategory(grandParentId);
        }
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public boolean isHideFromList() {
        return hideFromList;
    }

    public Integer getColor() {
        return color;
    }

    @Override
    public String getCategoryIdString() {
        // Same text as getTrackingName: the decimal category id.
        return String.valueOf(categoryId);
    }

    @Override
    public OfflineCategory getParentCategory() {
        return parentCategory;
    }

    @Override
    public String getLocalizedName() {
        return name;
    }

    @Override
    public String getTrackingName() {
        return String.valueOf(categoryId);
    }

    @Override
    public String getLocalizedPluralName() {
        return namePlural;
    }

    @Override
    public boolean isHotelCategory() {
        // The first call walks up the chain; later calls return the cached Boolean. For example, a
        // category whose grandparent has id 14 returns true.
        if (isHotelCategory == null) {
            isHotelCategory = false;
            OfflineCategory category = this;
            // Stops at the first matching id or after the root, whose parent is null.
            while (!isHotelCategory && category != null) {
                if (category.categoryId == OFFLINE_CATEGORY_ID_ACCOMMODATION) {
                    isHotelCategory = true;
                }

                category = category.getParentCategory();
            }
        }

        return isHotelCategory;
    }

    @Override
    public boolean isWikiCategory() {
        // Same lazy ancestor walk as isHotelCategory, matching OFFLINE_CATEGORY_WIKI.
        if (isWikiCategory == null) {
            isWikiCategory = false;
            OfflineCategory category = this;
            while (!isWikiCategory && category != null) {
                if (category.categoryId == OFFLINE_CATEGORY_WIKI) {
                    isWikiCategory = true;
                }

                category = category.getParentCategory();
            }
        }

        return isWikiCategory;
    }

    @Override
    public boolean isSubwayEntranceCategory() {
        // Same lazy ancestor walk, matching OFFLINE_CATEGORY_SUBWAY_ENTRANCE.
        if (isSubwayEntranceCategory == null) {
            isSubwayEntranceCategory = false;
            OfflineCategory category = this;
            while (!isSubwayEntranceCategory && category != null) {
                if (category.categoryId == OFFLINE_CATEGORY_SUBWAY_ENTRANCE) {
                    isSubwayEntranceCategory = true;
                }

                category = category.getParentCategory();
            }
        }

        return isSubwayEntranceCategory;
    }

    @Override
    public boolean isRoadCategory() {
        if (isRoadCategory == null) {
            isRoadCategory = false;
            OfflineCategory category = this;
            // Matches when any category on the chain is in the road id set.
            while (!isRoadCategory && category != null) {
                if (OFFLINE_CATEGORIES_ROAD.contains(category.getCategoryId())) {
                    isRoadCategory = true;
                }

                category = category.getParentCategory();
            }
        }

        return isRoadCategory;
    }

    @Override
    public boolean isDestinationCategory() {
        if (isDestinationCategory == null) {
            isDestinationCategory = false;
            OfflineCategory category = this;
            while (!isDestinationCategory && category != null) {
                // Matches when any category on the chain is a key of the destination table.
                if (OFFLINE_CATEGORIES_DESTINATION.keySet().contains(category.getCategoryId())) {
                    isDestinationCategory = true;
                }

                category = category.getParentCategory();
            }
        }

        return isDestinationCategory;
    }

    @Override
    public double getDefaultZoomLevel() {
        // Not cached; recomputed on each call. The nearest ancestor in the table wins. For
        // example, if this category's parent is 8008, the result is 14.0 even when a higher
        // ancestor maps to 10.0.
        Double zoomLevel = null;
        OfflineCategory category = this;
        while (zoomLevel == null && category != null) {
            if (OFFLINE_CATEGORIES_DESTINATION.keySet().contains(category.getCategoryId())) {
                zoomLevel = OFFLINE_CATEGORIES_DESTINATION.get(category.getCategoryId());
            }

            category = category.getParentCategory();
        }

        // Falls back to 16.0 when no category on the chain is in the table.
        return zoomLevel == null ? 16.0 : zoomLevel;
    }

    @Override
    public int getLevel() {
        return level;
    }

    /**
     * Zero means not resolved yet. The fallback is a real resource id, so after the first call
     * this is nonzero and the walk never repeats.
     */
    private int categoryIconDrawableResourceId = 0;
    @Override
    public int getCategoryIconDrawableResourceId() {
        if (categoryIconDrawableResourceId != 0) {
            return categoryIconDrawableResourceId;
        }

        int res = 0;
        OfflineCategory currentCategory = this;
        // A zero from the singleton means no image for that id, so the loop moves up to the
        // parent. It stops at the first nonzero id.
        while (res == 0 && currentCategory != null) {
            res = OfflineCategorySingleton.getInstance().getCategoryImage(currentCategory.getCategoryId());
            currentCategory = currentCategory.getParentCategory();
        }

        // The default icon is used when no category on the chain has an image.
        categoryIconDrawableResourceId = (res == 0) ? R.drawable.ic_cat100001 : res;

        return categoryIconDrawableResourceId;
    }

    /**
     * Cached like the icon id; zero means not resolved.
     */
    private int categoryHeaderIconDrawableResourceId = 0;
    @Override
    public int getCategoryHeaderIconDrawableResourceId() {
        if (categoryHeaderIconDrawableResourceId != 0) {
            return categoryHeaderIconDrawableResourceId;
        }

        int res = 0;
        OfflineCategory currentCategory = this;
        // Same walk using header images, nearest ancestor first.
        while (res == 0 && currentCategory != null) {
            res = OfflineCategorySingleton.getInstance().getCategoryHeaderImage(currentCategory.getCategoryId());
            currentCategory = currentCategory.getParentCategory();
        }

        categoryHeaderIconDrawableResourceId = (res == 0) ? R.drawable.ic_header_cat100001 : res;

        return categoryHeaderIconDrawableResourceId;
    }

    /**
     * Cached like the icon id; zero means not resolved.
     */
    private int placeCategoryIconDrawableResourceId = 0;
    @Override
    public int getPlaceCategoryIconDrawableResourceId() {
        if (placeCategoryIconDrawableResourceId != 0) {
            return placeCategoryIconDrawableResourceId;
        }

        int res = 0;
        OfflineCategory currentCategory = this;
        // Same walk using the place-icon lookup; zero means none for that id.
        while (res == 0 && currentCategory != null) {
            res = OfflineCategorySingleton.getInstance().getPlaceCategoryImage(currentCategory.getCategoryId());
            currentCategory = currentCategory.getParentCategory();
        }

        // Falls back to map_icon_0 when no category on the chain has a place icon.
        placeCategoryIconDrawableResourceId = (res == 0) ? R.drawable.map_icon_0 : res;

        return placeCategoryIconDrawableResourceId;
    }

    /**
     * Cached like the icon id; zero means not resolved.
     */
    private int savedPlaceCategoryIconDrawableResourceId = 0;
    @Override
    public int getSavedPlaceCategoryIconDrawableResourceId() {
        if (savedPlaceCategoryIconDrawableResourceId != 0) {
            return savedPlaceCategoryIconDrawableResourceId;
        }

        int res = 0;
        OfflineCategory currentCategory = this;
        while (res == 0 && currentCategory != null) {
            // Same walk using saved-place images, nearest ancestor first.
            res = OfflineCategorySingleton.getInstance().getSavedPlaceCategoryImage(currentCategory.getCategoryId());
            currentCategory = currentCategory.getParentCategory();
        }

        savedPlaceCategoryIconDrawableResourceId = (res == 0) ? R.drawable.map_icon_sm_100001 : res;

        return savedPlaceCategoryIconDrawableResourceId;
    }

    /**
     * Color resource id cache, separate from the ARGB color field. Zero means not resolved.
     */
    private int colorResourceId = 0;
    @Override
    public int getColorResourceId() {
        if (colorResourceId != 0) {
            return colorResourceId;
        }

        int res = 0;
        OfflineCategory currentCategory = this;
        // ResourcesHelper returning 0 means no color for that id. The nearest ancestor with one
        // wins.
        while (res == 0 && currentCategory != null) {
            res = ResourcesHelper.getPoiCategoryColor(currentCategory.getCategoryId());
            currentCategory = currentCategory.getParentCategory();
        }

        // White is used when no category on the chain has a color resource.
        colorResourceId = (res == 0) ? android.R.color.white : res;

        return colorResourceId;
    }

    @Override
    public String toString() {
        // Lists only id, name and level; the parent chain is not printed.
        return "OfflineCategory{" +
                "categoryId=" + categoryId +
                ", name='" + name + '\'' +
                ", level=" + level +
                '}';
    }
}
