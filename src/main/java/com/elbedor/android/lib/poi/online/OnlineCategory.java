/*
 * Holds one POI category row read from a database cursor, linked to its parent category so that
 * categories form a chain that ends at a null parent. The classification checks (hotel, wiki,
 * subway entrance, road, destination), the default map zoom, the icons and the colour are all
 * answered the same way: walk from this category up through parentCategory until a match is found.
 * Every answer except the zoom level is then cached in an instance field. The static id constants
 * and the two static collections define what each walk looks for. Icons and colour come from
 * OfflineCategorySingleton and ResourcesHelper, keyed by the oldCategoryId of the nearest ancestor
 * that has one.
 */
package com.elbedor.android.lib.poi.online;

import android.database.Cursor;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.lib.db.OfflineCategorySingleton;
import com.elbedor.android.lib.db.OnlineCategorySingleton;
import com.elbedor.android.lib.poi.Category;

import java.util.HashMap;
import java.util.HashSet;

/**
 * After construction, the fields change only when a lazy getter fills a cache field. An instance
 * is built once from a cursor and afterwards only read through the Category methods.
 */
public class OnlineCategory implements Category {

    public static final String ONLINE_CATEGORY_AERIALWAY = "11e58441f32c25912528_ulm";

    public static final String ONLINE_CATEGORY_ADDRESSES = "4bf58dd8d48988d1f993_ulm";

    public static final String ONLINE_CATEGORY_ARTS_AND_ENTERTAINMENT = "4d4b7104d754a06370d81259";
    public static final String ONLINE_CATEGORY_BIKEWAY = "11e5985a0b9bf36e4582_ulm";

    public static final String ONLINE_CATEGORY_BRIDGE = "4bf58dd8d48988d1df94_ulm";

    public static final String ONLINE_CATEGORY_BRIDLEWAY = "11e5b8d2a3c16c5cc3ce_ulm";

    public static final String ONLINE_CATEGORY_CITY = "50aa9e094b90af0d42d5_ulm";

    public static final String ONLINE_CATEGORY_CLOSED_ROAD = "11e5970053b26a957c97_ulm";

    public static final String ONLINE_CATEGORY_CONTINENT = "11e58f6c2b2ccae36e1e_ulm";

    public static final String ONLINE_CATEGORY_COUNTRY = "11e593262bca14507335_ulm";

    public static final String ONLINE_CATEGORY_COUNTY = "5345731ebcbc57f1066c_ulm";

    public static final String ONLINE_CATEGORY_ELEVATOR = "11e5b904137cd0b4c1cb_ulm";

    public static final String ONLINE_CATEGORY_ESACPE = "11e59eed3b114d3d2768_ulm";

    public static final String ONLINE_CATEGORY_FOOD = "4d4b7105d754a06374d81259";
    public static final String ONLINE_CATEGORY_FOOTWAY = "11e58eb8a743b8d90e97_ulm";

    public static final String ONLINE_CATEGORY_HAMLET = "11e5affa0342df561d18_ulm";

    public static final String ONLINE_CATEGORY_HOTEL = "4bf58dd8d48988d1fa93_ulm";
    public static final String ONLINE_CATEGORY_ISLAND = "50aaa4314b90af0d42d5_ulm";

    public static final String ONLINE_CATEGORY_LIVING_STREET = "11e599a23f8f47e6b858_ulm";

    public static final String ONLINE_CATEGORY_MOTORWAY = "11e58041c3e8370a063e_ulm";

    public static final String ONLINE_CATEGORY_NEIGHBORHOOD = "4f2a25ac4b909258e854_ulm";
    public static final String ONLINE_CATEGORY_NIGHTLIFE_SPOT = "4d4b7105d754a06376d81259";

    public static final String ONLINE_CATEGORY_OUTDOOR_AND_RECREATION = "4d4b7105d754a06377d81259";

    public static final String ONLINE_CATEGORY_PATH = "11e5855a8ff1cd964f43_ulm";

    public static final String ONLINE_CATEGORY_PEDESTRIAN_AREA = "11e5a5890bfc44ce638b_ulm";

    public static final String ONLINE_CATEGORY_PENINSULA = "11e58ad79341e4271eca_ulm";

    public static final String ONLINE_CATEGORY_PLACE = "5755742b7d49db45f067_ulm";

    public static final String ONLINE_CATEGORY_PROFESSIONAL_AND_OTHER_PLACES = "4d4b7105d754a06375d81259";
    public static final String ONLINE_CATEGORY_RACEWAY = "11e5b7ceeb18a97a8ca6_ulm";

    public static final String ONLINE_CATEGORY_RAILWAY_STATION = "11e58d263749611026cf_ulm";

    public static final String ONLINE_CATEGORY_RAILWAY_STOP = "11e5b91953a52ecafb7a_ulm";

    public static final String ONLINE_CATEGORY_RESIDENTIAL_ROAD = "11e5a891eb8cfada3614_ulm";

    /**
     * Holds the ids that isRoadCategory treats as roads. It is filled in the static block, and a
     * match on this category or on any ancestor counts.
     */
    public static final HashSet<String> ONLINE_CATEGORIES_ROAD = new HashSet<>();
    public static final String ONLINE_CATEGORY_ROAD = "4bf58dd8d48988d1f993_ulm";

    public static final String ONLINE_CATEGORY_STATE = "11e59a4283e867f4fc0d_ulm";

    public static final String ONLINE_CATEGORY_STEPS = "11e58547eba9d27f70ca_ulm";

    public static final String ONLINE_CATEGORY_SUBURB = "11e596b18bcdc8b5f10c_ulm";

    public static final String ONLINE_CATEGORY_SUBWAY_ENTRANCE = "11e59799a357ba6625bc_ulm";

    public static final String ONLINE_CATEGORY_TOWN = "11e58687d3d786684ef4_ulm";

    public static final String ONLINE_CATEGORY_TRACK = "11e59ac447c8c5844b65_ulm";
    public static final String ONLINE_CATEGORY_TRUNK = "11e5a09577f96cecf6e0_ulm";
    public static final String ONLINE_CATEGORY_TUNNEL = "11e5aa4df37614220013_ulm";

    public static final String ONLINE_CATEGORY_USER_PIN = "575574217d49db45e9bd_ulm";

    public static final String ONLINE_CATEGORY_VILLAGE = "11e59ec1b7df4a6580ac_ulm";

    public static final String ONLINE_CATEGORY_WIKI = "11e5a4515752569e6911_ulm";

    /**
     * Maps destination category ids to the zoom level returned by getDefaultZoomLevel. Its key set
     * also decides isDestinationCategory, so adding or removing an entry changes both methods.
     */
    public static final HashMap<String, Double> ONLINE_CATEGORIES_DESTINATION = new HashMap<String, Double>();

    static {
        // Only these three ids are added. Constants such as ONLINE_CATEGORY_MOTORWAY or
        // ONLINE_CATEGORY_TRUNK are not in the set, so a category with one of those ids is a road
        // only if one of its ancestors has an id that is in the set.
        ONLINE_CATEGORIES_ROAD.add(ONLINE_CATEGORY_CLOSED_ROAD);
        ONLINE_CATEGORIES_ROAD.add(ONLINE_CATEGORY_RESIDENTIAL_ROAD);
        ONLINE_CATEGORIES_ROAD.add(ONLINE_CATEGORY_ROAD);

        // category => zoom level
        ONLINE_CATEGORIES_DESTINATION.put(ONLINE_CATEGORY_CONTINENT, 7.0);
        // For example, continents and countries get 7.0, cities and towns 10.0, villages 11.0,
        // hamlets and suburbs 12.0 and neighborhoods 14.0. A category with none of these ids in
        // its chain falls back to 16.0 in getDefaultZoomLevel.
        ONLINE_CATEGORIES_DESTINATION.put(ONLINE_CATEGORY_PENINSULA, 10.0);
        ONLINE_CATEGORIES_DESTINATION.put(ONLINE_CATEGORY_COUNTY, 10.0);
        ONLINE_CATEGORIES_DESTINATION.put(ONLINE_CATEGORY_STATE, 8.0);
        ONLINE_CATEGORIES_DESTINATION.put(ONLINE_CATEGORY_CITY, 10.0);
        ONLINE_CATEGORIES_DESTINATION.put(ONLINE_CATEGORY_COUNTRY, 7.0);
        ONLINE_CATEGORIES_DESTINATION.put(ONLINE_CATEGORY_ISLAND, 10.0);
        ONLINE_CATEGORIES_DESTINATION.put(ONLINE_CATEGORY_HAMLET, 12.0);
        ONLINE_CATEGORIES_DESTINATION.put(ONLINE_CATEGORY_SUBURB, 12.0);
        ONLINE_CATEGORIES_DESTINATION.put(ONLINE_CATEGORY_VILLAGE, 11.0);
        ONLINE_CATEGORIES_DESTINATION.put(ONLINE_CATEGORY_TOWN, 10.0);
        ONLINE_CATEGORIES_DESTINATION.put(ONLINE_CATEGORY_NEIGHBORHOOD, 14.0);
    }

    /**
     * These fields are set from cursor columns 0 to 15 in the constructor and are never reassigned
     * afterwards.
     */
    private String categoryId;
    private int categoryLevel;
    private String nameEn;
    private String nameDe;
    private String nameFr;
    private String nameEs;
    private String nameIt;
    private String nameEnPlural;
    private String nameDePlural;
    private String nameFrPlural;
    private String nameEsPlural;
    private String nameItPlural;
    /**
     * These stay null when the matching column is SQL NULL. oldCategoryId is the key that the icon
     * and colour getters pass to OfflineCategorySingleton and ResourcesHelper, and a null value
     * makes those walks skip this category.
     */
    private Integer oldCategoryId;
    private Integer numericCategoryId;
    private Integer sortOrder;
    /**
     * A null parent marks the top of the chain and ends every upward walk in the getters below.
     */
    private OnlineCategory parentCategory;

    /**
     * These are lazy caches, where null means "not computed yet". After the first successful call,
     * the stored value is returned without walking the chain again.
     */
    private String localizedName = null;
    private String localizedPluralName = null;
    private Boolean isHotelCategory = null;
    private Boolean isWikiCategory = null;
    private Boolean isSubwayEntranceCategory = null;
    private Boolean isRoadCategory = null;
    private Boolean isDestinationCategory = null;
    /**
     * These use the same lazy caching for resource ids, with 0 meaning "not computed". Each getter
     * replaces a final 0 with a fallback drawable or colour, so every getter returns a non-zero id
     * and the walk runs at most once per instance.
     */
    private int categoryIconDrawableResourceId = 0;
    private int categoryHeaderIconDrawableResourceId = 0;
    private int placeCategoryIconDrawableResourceId = 0;
    private int savedPlaceCategoryIconDrawableResourceId = 0;
    private int colorResourceId = 0;

    /**
     * Create new category from database
     */
    public OnlineCategory(Cursor cursor, OnlineCategorySingleton onlineCategorySingleton) {
        // The column order is fixed: 0 is the id and 1 the level. Columns 2 to 6 hold the singular
        // names in en, de, fr, es and it, and 7 to 11 the plural names in the same order. Columns
        // 12 to 14 are nullable integers and 15 is the parent id. The query that produces the
        // cursor must select its columns in exactly this order.
        this.categoryId = cursor.getString(0);
        this.categoryLevel = cursor.getInt(1);
        this.nameEn = cursor.getString(2);
        this.nameDe = cursor.getString(3);
        this.nameFr = cursor.getString(4);
        this.nameEs = cursor.getString(5);
        this.nameIt = cursor.getString(6);
        this.nameEnPlural = cursor.getString(7);
        this.nameDePlural = cursor.getString(8);
        this.nameFrPlural = cursor.getString(9);
        this.nameEsPlural = cursor.getString(10);
        this.nameItPlural = cursor.getString(11);

        // Checking isNull first keeps the Integer field null for a SQL NULL instead of storing
        // whatever getInt yields. The getters test for null to decide whether a category has a
        // value.
        if (!cursor.isNull(12)) {
            this.oldCategoryId = cursor.getInt(12);
        }

        if (!cursor.isNull(13)) {
            this.numericCategoryId = cursor.getInt(13);
        }

        if (!cursor.isNull(14)) {
            this.sortOrder = cursor.getInt(14);
        }

        // The parent is resolved once, through the singleton, from the id in column 15. Whatever
        // that lookup returns becomes the next step of every ancestor walk for this instance.
        this.parentCategory = onlineCategorySingleton.getCategory(cursor.getString(15));
    }

    public String getCategoryId() {
        return this.categoryId;
    }

    public Integer getNumericCategoryId() {
        return this.numericCategoryId;
    }

    public Integer getSortOrder() {
        return this.sortOrder;
    }

    @Override
    public String getCategoryIdString() {
        // This returns the same string as getCategoryId; both accessors expose the raw id.
        return this.categoryId;
    }

    @Override
    public OnlineCategory getParentCategory() {
        return this.parentCategory;
    }

    @Override
    public String getLocalizedName() {
        // The UI language is read only while the cache is empty. Once set, the cached name is
        // returned even if the UI language changes later. Any language other than de, fr, es or
        // it, including en, gets the English name. If the chosen column was null, the cache stays
        // null and the language is read again on the next call.
        if (this.localizedName == null) {
            final String uiLanguage = DeviceHelper.getCurrentUILanguageConstant().getUiLang();
            switch (uiLanguage) {
                case "de":
                    this.localizedName = this.nameDe;
                    break;
                case "fr":
                    this.localizedName = this.nameFr;
                    break;
                case "es":
                    this.localizedName = this.nameEs;
                    break;
                case "it":
                    this.localizedName = this.nameIt;
                    break;
                case "en":
                default:
                    this.localizedName = this.nameEn;
                    break;
            }
        }
        return this.localizedName;
    }

    @Override
    public String getLocalizedPluralName() {
        // This uses the same selection as getLocalizedName, but over the plural columns and with
        // its own cache, so the two can be filled independently.
        if (this.localizedPluralName == null) {
            final String uiLanguage = DeviceHelper.getCurrentUILanguageConstant().getUiLang();
            switch (uiLanguage) {
                case "de":
                    this.localizedPluralName = this.nameDePlural;
                    break;
                case "fr":
                    this.localizedPluralName = this.nameFrPlural;
                    break;
                case "es":
                    this.localizedPluralName = this.nameEsPlural;
                    break;
                case "it":
                    this.localizedPluralName = this.nameItPlural;
                    break;
                case "en":
                default:
                    this.localizedPluralName = this.nameEnPlural;
                    break;
            }
        }
        return this.localizedPluralName;
    }

    @Override
    public String getTrackingName() {
        // This always uses the English name, whatever the UI language, so tracking values are the
        // same on every device.
        return this.nameEn;
    }

    @Override
    public boolean isHotelCategory() {
        // The flag starts as null, meaning unknown. The walk starts at this category itself, so a
        // category whose own id is ONLINE_CATEGORY_HOTEL also counts. It stops at the first match
        // or at a null parent. For example, a category whose grandparent has the hotel id becomes
        // true on the third step, and the result is cached either way.
        if (this.isHotelCategory == null) {
            this.isHotelCategory = false;
            OnlineCategory onlineCategory = this;
            while (!this.isHotelCategory && onlineCategory != null) {
                if (ONLINE_CATEGORY_HOTEL.equals(onlineCategory.categoryId)) {
                    this.isHotelCategory = true;
                }
                onlineCategory = onlineCategory.getParentCategory();
            }
        }
        return this.isHotelCategory;
    }

    @Override
    public boolean isWikiCategory() {
        // This is the same upward walk as isHotelCategory, matching ONLINE_CATEGORY_WIKI, with its
        // own cache.
        if (this.isWikiCategory == null) {
            this.isWikiCategory = false;
            OnlineCategory onlineCategory = this;
            while (!this.isWikiCategory && onlineCategory != null) {
                if (ONLINE_CATEGORY_WIKI.equals(onlineCategory.categoryId)) {
                    this.isWikiCategory = true;
                }
                onlineCategory = onlineCategory.getParentCategory();
            }
        }
        return this.isWikiCategory;
    }

    @Override
    public boolean isSubwayEntranceCategory() {
        // This is the same upward walk as isHotelCategory, matching
        // ONLINE_CATEGORY_SUBWAY_ENTRANCE, with its own cache.
        if (this.isSubwayEntranceCategory == null) {
            this.isSubwayEntranceCategory = false;
            OnlineCategory onlineCategory = this;
            while (!this.isSubwayEntranceCategory && onlineCategory != null) {
                if (ONLINE_CATEGORY_SUBWAY_ENTRANCE.equals(onlineCategory.categoryId)) {
                    this.isSubwayEntranceCategory = true;
                }
                onlineCategory = onlineCategory.getParentCategory();
            }
        }
        return this.isSubwayEntranceCategory;
    }

    @Override
    public boolean isRoadCategory() {
        if (this.isRoadCategory == null) {
            this.isRoadCategory = false;
            OnlineCategory onlineCategory = this;
            while (!this.isRoadCategory && onlineCategory != null) {
                // Membership in ONLINE_CATEGORIES_ROAD is tested here instead of equality with one
                // constant, so any of the three road ids on the chain sets the flag.
                if (ONLINE_CATEGORIES_ROAD.contains(onlineCategory.categoryId)) {
                    this.isRoadCategory = true;
                }
                onlineCategory = onlineCategory.getParentCategory();
            }
        }
        return this.isRoadCategory;
    }

    @Override
    public boolean isDestinationCategory() {
        if (this.isDestinationCategory == null) {
            this.isDestinationCategory = false;
            OnlineCategory onlineCategory = this;
            while (!this.isDestinationCategory && onlineCategory != null) {
                // This tests the key set of ONLINE_CATEGORIES_DESTINATION. It is therefore true
                // exactly when getDefaultZoomLevel finds a zoom in the map rather than falling
                // back to 16.0.
                if (ONLINE_CATEGORIES_DESTINATION.keySet().contains(onlineCategory.categoryId)) {
                    this.isDestinationCategory = true;
                }
                onlineCategory = onlineCategory.getParentCategory();
            }
        }
        return this.isDestinationCategory;
    }

    @Override
    public double getDefaultZoomLevel() {
        // The zoom level is not cached, so each call walks the chain again. The nearest
        // destination in the chain wins. For example, a category under a village, which is itself
        // under a country, gets 11.0 from the village, not 7.0 from the country.
        Double zoom = null;
        OnlineCategory onlineCategory = this;
        while (zoom == null && onlineCategory != null) {
            if (ONLINE_CATEGORIES_DESTINATION.keySet().contains(onlineCategory.categoryId)) {
                zoom = ONLINE_CATEGORIES_DESTINATION.get(onlineCategory.categoryId);
            }
            onlineCategory = onlineCategory.getParentCategory();
        }

        // If no category in the chain is a key of ONLINE_CATEGORIES_DESTINATION, the zoom is 16.0.
        if (zoom == null)
            return 16.0;
        else
            return zoom;
    }

    @Override
    public int getLevel() {
        return this.categoryLevel;
    }

    @Override
    public int getCategoryIconDrawableResourceId() {
        // The walk stops at the nearest category that has an oldCategoryId and whose image lookup
        // returns non-zero. An ancestor whose lookup returns 0 does not stop the walk, which moves
        // on to its parent. If nothing is found, ic_cat100001 is cached so the walk is not
        // repeated.
        if (this.categoryIconDrawableResourceId == 0) {
            OnlineCategory onlineCategory = this;
            while (this.categoryIconDrawableResourceId == 0 && onlineCategory != null) {
                if (onlineCategory.oldCategoryId != null) {
                    this.categoryIconDrawableResourceId = OfflineCategorySingleton.getInstance().getCategoryImage(onlineCategory.oldCategoryId);
                }
                onlineCategory = onlineCategory.getParentCategory();
            }
            if (this.categoryIconDrawableResourceId == 0) {
                this.categoryIconDrawableResourceId = R.drawable.ic_cat100001;
            }
        }
        return this.categoryIconDrawableResourceId;
    }

    @Override
    public int getCategoryHeaderIconDrawableResourceId() {
        // This uses the same walk as getCategoryIconDrawableResourceId, but with
        // getCategoryHeaderImage, falling back to ic_header_cat100001.
        if (this.categoryHeaderIconDrawableResourceId == 0) {
            OnlineCategory onlineCategory = this;
            while (this.categoryHeaderIconDrawableResourceId == 0 && onlineCategory != null) {
                if (onlineCategory.oldCategoryId != null) {
                    this.categoryHeaderIconDrawableResourceId = OfflineCategorySingleton.getInstance().getCategoryHeaderImage(onlineCategory.oldCategoryId);
                }
                onlineCategory = onlineCategory.getParentCategory();
            }
            if (this.categoryHeaderIconDrawableResourceId == 0) {
                this.categoryHeaderIconDrawableResourceId = R.drawable.ic_header_cat100001;
            }
        }
        return this.categoryHeaderIconDrawableResourceId;
    }

    @Override
    public int getPlaceCategoryIconDrawableResourceId() {
        // This uses the same walk with getPlaceCategoryImage. When no category in the chain yields
        // an image, the fallback is map_icon_0.
        if (this.placeCategoryIconDrawableResourceId == 0) {
            OnlineCategory onlineCategory = this;
            while (this.placeCategoryIconDrawableResourceId == 0 && onlineCategory != null) {
                if (onlineCategory.oldCategoryId != null) {
                    this.placeCategoryIconDrawableResourceId = OfflineCategorySingleton.getInstance().getPlaceCategoryImage(onlineCategory.oldCategoryId);
                }
                onlineCategory = onlineCategory.getParentCategory();
            }
            if (this.placeCategoryIconDrawableResourceId == 0) {
                this.placeCategoryIconDrawableResourceId = R.drawable.map_icon_0;
            }
        }
        return this.placeCategoryIconDrawableResourceId;
    }

    @Override
    public int getSavedPlaceCategoryIconDrawableResourceId() {
        // This uses the same walk with getSavedPlaceCategoryImage. When no category in the chain
        // yields an image, the fallback is map_icon_sm_100001.
        if (this.savedPlaceCategoryIconDrawableResourceId == 0) {
            OnlineCategory onlineCategory = this;
            while (this.savedPlaceCategoryIconDrawableResourceId == 0 && onlineCategory != null) {
                if (onlineCategory.oldCategoryId != null) {
                    this.savedPlaceCategoryIconDrawableResourceId = OfflineCategorySingleton.getInstance().getSavedPlaceCategoryImage(onlineCategory.oldCategoryId);
                }
                onlineCategory = onlineCategory.getParentCategory();
            }
            if (this.savedPlaceCategoryIconDrawableResourceId == 0) {
                this.savedPlaceCategoryIconDrawableResourceId = R.drawable.map_icon_sm_100001;
            }
        }
        return this.savedPlaceCategoryIconDrawableResourceId;
    }

    @Override
    public int getColorResourceId() {
        // This uses the same walk with ResourcesHelper.getPoiCategoryColor. If no category in the
        // chain gives a non-zero colour, the platform's white colour resource is cached and
        // returned.
        if (this.colorResourceId == 0) {
            OnlineCategory onlineCategory = this;
            while (this.colorResourceId == 0 && onlineCategory != null) {
                if (onlineCategory.oldCategoryId != null) {
                    this.colorResourceId = ResourcesHelper.getPoiCategoryColor(onlineCategory.oldCategoryId);
                }
                onlineCategory = onlineCategory.getParentCategory();
            }

            if (this.colorResourceId == 0) {
                this.colorResourceId = android.R.color.white;
            }
        }
        return this.colorResourceId;
    }

    @Override
    public String toString() {
        // Only the id, level, English name and oldCategoryId are printed. The parent and the
        // cached values are left out, so logging a category never walks the chain or fills a
        // cache.
        return "OnlineCategory{" +
                "categoryId='" + this.categoryId + '\'' +
                ", categoryLevel=" + this.categoryLevel +
                ", nameEn='" + this.nameEn + '\'' +
                ", oldCategoryId=" + this.oldCategoryId +
                '}';
    }

}
