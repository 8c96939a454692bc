/*
 * Models one destination in a location hierarchy, built from a database cursor row whose columns
 * are read by fixed index. The constructor picks a display name from five localized columns
 * according to the current UI language. It also turns a dot-separated ancestor chain into a list
 * of integer ids. Parents are resolved lazily through ViatorLocationSingleton and cached on the
 * instance, and hasParentId checks ancestry against both the direct parent id and the parsed
 * chain. Fields marked @Expose are annotated for Gson, with the chain mapped to the lookupId key.
 */
package com.elbedor.android.lib.tour.entities.viator;

import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.db.ViatorLocationSingleton;
import com.elbedor.android.lib.poi.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ViatorLocation {

    /**
     * Destination kinds are stored in the database as ordinals, so the declaration order of these
     * constants is part of the stored format; reordering them would change which kind every
     * existing row maps to.
     */
    public enum Type {
        COUNTRY, REGION, CITY, CONTINENT;

        /**
         * Maps a stored ordinal back to a constant, returning null instead of throwing for
         * anything outside 0 to 3; for example 2 gives CITY while 4 or -1 give null.
         */
        public static Type fromOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= Type.values().length) {
                return null;
            }
            return values()[ordinal];
        }
    }

    @Expose
    private Integer sortOrder;
    @Expose
    private int destinationId;
    @Expose
    private Type destinationType;
    @Expose
    private String destinationName;
    /**
     * The per-language names are kept so callers can read any translation, while destinationName
     * holds the one chosen at construction.
     */
    private String destinationNameEn;
    private String destinationNameDe;
    private String destinationNameFr;
    private String destinationNameEs;
    private String destinationNameIt;
    @Expose
    private Double latitude;
    @Expose
    private Double longitude;
    /**
     * The cursor constructor never sets timezone, defaultCurrencyCode, iataCode or selectable, so
     * objects built from a cursor return null for them.
     */
    @Expose
    private String timezone;
    @Expose
    private String defaultCurrencyCode;
    @Expose
    private String iataCode;
    @Expose
    private Integer parentId;
    /**
     * Cache for getParent, filled on the first successful lookup and never cleared.
     */
    private ViatorLocation parent;
    @Expose
    private Boolean selectable;
    @Expose
    @SerializedName("lookupId")
    private String parentIdChain;
    /**
     * Ancestor ids parsed from parentIdChain, in the chain's order; the cursor constructor always
     * sets it to a list, which is empty when the chain column is null.
     */
    private List<Integer> parentIds;

    /**
     * Expects this column layout: 0 id, 1 type ordinal, 2 to 6 names in English, German, French,
     * Spanish and Italian, 7 latitude, 8 longitude, 9 sort order, 10 ancestor chain, 11 parent id.
     * Nullable numeric columns are checked with isNull first, so a missing value stays null
     * instead of being read as a number.
     */
    public ViatorLocation(Cursor cursor) {
        if (!cursor.isNull(9)) {
            this.sortOrder = cursor.getInt(9);
        }
        this.destinationId = cursor.getInt(0);
        if (!cursor.isNull(1)) {
            this.destinationType = Type.fromOrdinal(cursor.getInt(1));
        }
        this.destinationNameEn = cursor.getString(2);
        this.destinationNameDe = cursor.getString(3);
        this.destinationNameFr = cursor.getString(4);
        this.destinationNameEs = cursor.getString(5);
        this.destinationNameIt = cursor.getString(6);
        // The name is chosen once here, so a later change of UI language does not update existing
        // instances; any code other than de, fr, es or it yields the English name.
        switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
            case "en":
                this.destinationName = destinationNameEn;
                break;
            case "de":
                this.destinationName = destinationNameDe;
                break;
            case "fr":
                this.destinationName = destinationNameFr;
                break;
            case "es":
                this.destinationName = destinationNameEs;
                break;
            case "it":
                this.destinationName = destinationNameIt;
                break;
            default:
                this.destinationName = destinationNameEn;
                break;
        }
        if (!cursor.isNull(7)) {
            this.latitude = cursor.getDouble(7);
        }
        if (!cursor.isNull(8)) {
            this.longitude = cursor.getDouble(8);
        }
        this.parentIdChain = cursor.getString(10);
        if (!cursor.isNull(11)) {
            this.parentId = cursor.getInt(11);
        }

        // The dot is escaped because the separator is a regular expression. Each piece that parses
        // as an integer is kept and the rest are skipped, so a chain like "5.12.x.40" yields [5,
        // 12, 40].
        this.parentIds = new ArrayList<>();
        if (parentIdChain != null) {
            List<String> parentIds = StringHelper.split(parentIdChain, "\\.");
            for (String parentId : parentIds) {
                try {
                    this.parentIds.add(Integer.parseInt(parentId));
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
        }
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public int getDestinationId() {
        return destinationId;
    }

    public Type getDestinationType() {
        return destinationType;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public String getDestinationNameEn() {
        return destinationNameEn;
    }

    public String getDestinationNameDe() {
        return destinationNameDe;
    }

    public String getDestinationNameFr() {
        return destinationNameFr;
    }

    public String getDestinationNameEs() {
        return destinationNameEs;
    }

    public String getDestinationNameIt() {
        return destinationNameIt;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Returns null unless both coordinates were present in the row, so callers must check before
     * using the point.
     */
    public GeoPoint getLocation() {
        if (latitude == null || longitude == null) {
            return null;
        }
        return new GeoPoint(latitude, longitude);
    }

    public String getDefaultCurrencyCode() {
        return defaultCurrencyCode;
    }

    public String getIataCode() {
        return iataCode;
    }

    public String getTimezone() {
        return timezone;
    }

    public Boolean getSelectable() {
        return selectable;
    }

    public Integer getParentId() {
        return parentId;
    }

    /**
     * Looks the parent up by parentId on the first call and caches it. If the lookup returns null,
     * nothing is cached and the next call tries again. A location without a parentId always
     * returns null.
     */
    public ViatorLocation getParent() {
        if (parent == null) {
            if (parentId != null) {
                parent = ViatorLocationSingleton.getInstance().getLocation(parentId);
            }
        }
        return parent;
    }

    public String getParentIdChain() {
        return parentIdChain;
    }

    /**
     * Returns the internal list itself, so changes a caller makes alter this location's ancestry
     * as seen by hasParentId.
     */
    public List<Integer> getParentIds() {
        return parentIds;
    }

    /**
     * True when the id is the direct parent or appears anywhere in the ancestor chain, but never
     * for the location's own id. Example: with destinationId 40, parentId 12 and parentIds [5, 12,
     * 40], hasParentId(5) and hasParentId(12) are true, while hasParentId(40) is false even though
     * 40 is in the chain.
     */
    public boolean hasParentId(int possibleParentId) {
        return destinationId != possibleParentId &&
                (parentId != null && parentId.equals(possibleParentId) ||
                        parentIds != null && parentIds.contains(possibleParentId));
    }

    /**
     * Prints the parent field rather than calling getParent, so no lookup is triggered; a cached
     * parent is printed through its own toString, which nests any ancestors already cached.
     */
    @Override
    public String toString() {
        return "ViatorLocation{" +
                "sortOrder=" + sortOrder +
                ", destinationId=" + destinationId +
                ", destinationType=" + destinationType +
                ", destinationName='" + destinationName + '\'' +
                ", destinationNameEn='" + destinationNameEn + '\'' +
                ", destinationNameDe='" + destinationNameDe + '\'' +
                ", destinationNameFr='" + destinationNameFr + '\'' +
                ", destinationNameEs='" + destinationNameEs + '\'' +
                ", destinationNameIt='" + destinationNameIt + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", defaultCurrencyCode='" + defaultCurrencyCode + '\'' +
                ", iataCode='" + iataCode + '\'' +
                ", timezone='" + timezone + '\'' +
                ", selectable=" + selectable +
                ", parentId=" + parentId +
                ", parent=" + parent +
                ", parentIdChain='" + parentIdChain + '\'' +
                ", parentIds=" + parentIds +
                '}';
    }
}
