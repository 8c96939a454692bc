/*
 * Decodes one place record from an offline search index into typed fields for the getters.
 * deserialize reads a fixed sequence of values. A 64-bit flags word decides which optional blocks
 * are present, and the class version decides whether a separate search score is stored. Boundary
 * and category numbers are resolved through BoundarySingleton and OnlineCategorySingleton during
 * the read. getUID and the coordinates derive from the decoded id and location, and the loaded
 * language is set afterwards by whoever looked the entry up.
 */
package com.elbedor.android.lib.poi.entities.offlinealgolia;

import com.algolia.search.Deserializer;
import com.algolia.search.Indexable;
import com.algolia.search.Serializer;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.db.BoundarySingleton;
import com.elbedor.android.lib.db.OnlineCategorySingleton;
import com.elbedor.android.lib.poi.BoundaryHierarchy;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.online.OnlineBoundary;
import com.elbedor.android.lib.poi.online.OnlineBoundaryHierarchy;
import com.elbedor.android.lib.poi.online.OpeningHours;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaceIndexable implements Indexable {

    /**
     * Bit positions within the flags word that deserialize tests through checkBit. The booking
     * block uses bit 23, which deserialize writes as a literal.
     */
    private final static int BIT_JSON_DATA = 13;
    private static final int BIT_GYG_ID = 24;
    private static final int BIT_TAKES_RESERVATIONS = 25;
    private static final int BIT_TAKES_CREDIT_CARDS = 26;
    private static final int BIT_HAS_OUTDOOR_SEATING = 27;
    private static final int BIT_HAS_PARKING = 28;
    private static final int BIT_HAS_STREET_PARKING = 29;
    private static final int BIT_HAS_VALET_PARKING = 30;
    private static final int BIT_HAS_WIFI = 31;
    private static final int BIT_HAS_MUSIC = 32;
    private static final int BIT_HAS_COATCHECK = 33;
    private static final int BIT_HAS_RESTROOM = 34;
    private static final int BIT_IS_WHEELCHAIR_ACCESSIBLE = 35;
    private static final int BIT_EXTRA_WIFI_INFO = 38;
    private static final int BIT_ONLINE_CATEGORY_ID = 39;
    private static final int BIT_LOCALIZED_NAME = 40;
    /**
     * Listed last here, but deserialize tests it early, just after the wiki title.
     */
    private static final int BIT_EXTERNAL_WIKI_SCORE = 37;

    private long uniqueId;
    private GeoPoint location;
    private int dataSourceMap;
    private String name;
    private String localizedName;
    private String localizedWikiAbstract;
    private String localizedWikiTitle;
    /**
     * Both scores hold the same value when the record's version is below 6.
     */
    private float userVisibleScore;
    private float searchRankingScore;
    private String twitter;
    private String facebook;
    private OpeningHours complexOpeningHours;
    private String address;
    private String city;
    private String state;
    private String zip;
    private String countryCode;
    private BoundaryHierarchy boundaryHierarchy;
    /**
     * Holds at most one id. It stays null when the flag is off or the number maps to no known
     * category.
     */
    private List<String> onlineCategoryIds;
    private String phone;
    private String website;
    private int priceLevel;
    /**
     * A single-element list when its flag is set, otherwise null.
     */
    private List<String> gygIds;
    /**
     * The booking fields stay null unless flag bit 23 was set.
     */
    private Long bookingId;
    private String bookingUrl;
    private Float bookingPriceMin;
    private Float bookingPriceMax;
    private Float bookingRating;
    private String bookingCurrency;
    private Integer bookingReviewsNumber;
    private Float bookingReviewsScore;
    /**
     * The amenity flags are boxed so that null, meaning the bit was absent, stays distinct from
     * false.
     */
    private Boolean takesReservations;
    private Boolean takesCreditCards;
    private Boolean hasOutdoorSeating;
    private Boolean hasParking;
    private Boolean hasStreetParking;
    private Boolean hasValetParking;
    private Boolean hasWifi;
    private Boolean hasMusic;
    private Boolean hasCoatcheck;
    private Boolean hasRestroom;
    private Boolean isWheelchairAccessible;
    private Integer extraWifiInfo;
    private List<String> phrases;
    /**
     * Not part of the stream. It is set after lookup through setLoadedLanguage.
     */
    private String loadedLanguage;
    private Float wikiScore;
    /**
     * Copied from the version passed to deserialize and returned by classVersion.
     */
    private int classVersion;

    public String getLoadedLanguage() {
        return loadedLanguage;
    }

    public void setLoadedLanguage(String loadedLanguage) {
        this.loadedLanguage = loadedLanguage;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public int getDataSourceMap() {
        return dataSourceMap;
    }

    public String getName() {
        return name;
    }

    public String getLocalizedName() {
        return localizedName;
    }

    public String getLocalizedWikiAbstract() {
        return localizedWikiAbstract;
    }

    public String getLocalizedWikiTitle() {
        return localizedWikiTitle;
    }

    public Float getWikiScore() {
        return wikiScore;
    }

    public float getUserVisibleScore() {
        return userVisibleScore;
    }

    public float getSearchRankingScore() {
        return searchRankingScore;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getFacebook() {
        return facebook;
    }

    public OpeningHours getComplexOpeningHours() {
        return complexOpeningHours;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public BoundaryHierarchy getBoundaryHierarchy() {
        return boundaryHierarchy;
    }

    public List<String> getOnlineCategoryIds() {
        return onlineCategoryIds;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }

    public int getPriceLevel() {
        return priceLevel;
    }

    public Long getBookingId() {
        return bookingId;
    }

    public Float getBookingPriceMin() {
        return bookingPriceMin;
    }

    public Float getBookingPriceMax() {
        return bookingPriceMax;
    }

    public Float getBookingRating() {
        return bookingRating;
    }

    public String getBookingUrl() {
        return bookingUrl;
    }

    public String getBookingCurrency() {
        return bookingCurrency;
    }

    public Integer getBookingReviewsNumber() {
        return bookingReviewsNumber;
    }

    public Float getBookingReviewsScore() {
        return bookingReviewsScore;
    }

    public List<String> getGygIds() {
        return gygIds;
    }

    public Boolean getTakesReservations() {
        return takesReservations;
    }

    public Boolean getTakesCreditCards() {
        return takesCreditCards;
    }

    public Boolean getHasOutdoorSeating() {
        return hasOutdoorSeating;
    }

    public Boolean getHasParking() {
        return hasParking;
    }

    public Boolean getHasStreetParking() {
        return hasStreetParking;
    }

    public Boolean getHasValetParking() {
        return hasValetParking;
    }

    public Boolean getHasWifi() {
        return hasWifi;
    }

    public Boolean getHasMusic() {
        return hasMusic;
    }

    public Boolean getHasCoatcheck() {
        return hasCoatcheck;
    }

    public Boolean getHasRestroom() {
        return hasRestroom;
    }

    public Boolean getWheelchairAccessible() {
        return isWheelchairAccessible;
    }

    public Integer getExtraWifiInfo() {
        return extraWifiInfo;
    }

    public List<String> getPhrases() {
        return phrases;
    }

    @Override
    public String getUID() {
        // The decimal form of the unique id, which is the key that lookups by place id use.
        return String.valueOf(uniqueId);
    }

    @Override
    public float getLatitude() {
        // Requires deserialize to have run, because location is only assigned there.
        return (float) location.getLatitude();
    }

    @Override
    public float getLongitude() {
        return (float) location.getLongitude();
    }

    @Override
    public List<String> textToIndex() {
        return null;
    }

    @Override
    public List<String> getTags() {
        return null;
    }

    @Override
    public void serialize(Serializer serializer) throws IOException {

    }

    @Override
    public void deserialize(Deserializer deserializer, int version) throws IOException {
        classVersion = version;
        // Read first. This id becomes the UID string used to find the entry.
        uniqueId = deserializer.readUnsignedLong();
        Deserializer.LatitudeLongitude latitudeLongitude = deserializer.readLatitudeLongitude();
        location = new GeoPoint(latitudeLongitude.latitude, latitudeLongitude.longitude);
        // Every optional block below depends on this word, so it must be read here, before any of
        // them.
        long flags = deserializer.readUnsignedLong();
        dataSourceMap = deserializer.readInteger();
        name = deserializer.readString();
        // Present only when bit 40 is set. Otherwise localizedName stays null and no string is
        // consumed.
        if (checkBit(flags, BIT_LOCALIZED_NAME)) {
            localizedName = deserializer.readString();
        }
        // The wiki abstract and title are read unconditionally, though they may be null.
        localizedWikiAbstract = deserializer.readString();
        localizedWikiTitle = deserializer.readString();
        // Bit 37 adds one float. When it is clear, wikiScore stays null.
        if (checkBit(flags, BIT_EXTERNAL_WIKI_SCORE)) {
            wikiScore = deserializer.readFloat();
        }
        userVisibleScore = deserializer.readFloat();
        // Version 6 and later store a separate ranking score. For older data the visible score is
        // reused, so version 5 with a visible score of 3.5 gets a ranking score of 3.5.
        if (version >= 6) {
            searchRankingScore = deserializer.readFloat();
        } else {
            searchRankingScore = userVisibleScore;
        }
        twitter = deserializer.readString();
        facebook = deserializer.readString();
        // Bit 13 marks an opening hours block that OpeningHours reads from the same deserializer.
        // The fields after it are read from wherever that leaves the stream.
        if (checkBit(flags, BIT_JSON_DATA)) {
            complexOpeningHours = new OpeningHours(deserializer);
        }
        address = deserializer.readString();
        city = deserializer.readString();
        state = deserializer.readString();
        zip = deserializer.readString();
        countryCode = deserializer.readString();
        // A count followed by that many boundary numbers, each resolved to an OnlineBoundary in
        // stream order. A count of 3 reads three integers. A count of 0 leaves boundaryHierarchy
        // null.
        int boundaryIdHierarchySize = deserializer.readUnsignedInteger();
        if (boundaryIdHierarchySize > 0) {
            List<OnlineBoundary> onlineBoundaries = new ArrayList<>(boundaryIdHierarchySize);
            for (int i = 0; i < boundaryIdHierarchySize; i++) {
                onlineBoundaries.add(BoundarySingleton.getInstance().getBoundary(deserializer.readUnsignedInteger()));
            }
            boundaryHierarchy = new OnlineBoundaryHierarchy(onlineBoundaries);
        }
        if (checkBit(flags, BIT_ONLINE_CATEGORY_ID)) {
            // When the bit is set the number is always consumed, even if no category matches,
            // which keeps the following reads aligned.
            String onlineCategoryId = OnlineCategorySingleton.getInstance().getCategoryId(deserializer.readUnsignedInteger());
            if (onlineCategoryId != null) {
                onlineCategoryIds = Collections.singletonList(onlineCategoryId);
            }
        }
        phone = deserializer.readString();
        website = deserializer.readString();
        priceLevel = deserializer.readUnsignedInteger();
        // Bit 23 marks a booking block of eight values in the fixed order below. When the bit is
        // clear, none of those values are in the stream.
        if (checkBit(flags, 23)) {
            bookingId = deserializer.readUnsignedLong();
            bookingUrl = deserializer.readString();
            // The prices are stored as unsigned integers and widened to float, so a stored 120
            // becomes 120.0.
            bookingPriceMin = (float) deserializer.readUnsignedInteger();
            bookingPriceMax = (float) deserializer.readUnsignedInteger();
            bookingRating = deserializer.readFloat();
            bookingCurrency = deserializer.readString();
            bookingReviewsNumber = deserializer.readUnsignedInteger();
            bookingReviewsScore = deserializer.readFloat();
        }
        // Bit 24 adds one string, which is wrapped as a one-element list.
        if (checkBit(flags, BIT_GYG_ID)) {
            gygIds = Collections.singletonList(deserializer.readString());
        }
        // Each amenity flag takes one byte when its bit is set. Only the value 1 gives true, any
        // other byte gives false, and a clear bit leaves the field null.
        if (checkBit(flags, BIT_TAKES_RESERVATIONS)) {
            takesReservations = deserializer.readByte() == 1;
        }
        if (checkBit(flags, BIT_TAKES_CREDIT_CARDS)) {
            takesCreditCards = deserializer.readByte() == 1;
        }
        if (checkBit(flags, BIT_HAS_OUTDOOR_SEATING)) {
            hasOutdoorSeating = deserializer.readByte() == 1;
        }
        if (checkBit(flags, BIT_HAS_PARKING)) {
            hasParking = deserializer.readByte() == 1;
        }
        if (checkBit(flags, BIT_HAS_STREET_PARKING)) {
            hasStreetParking = deserializer.readByte() == 1;
        }
        if (checkBit(flags, BIT_HAS_VALET_PARKING)) {
            hasValetParking = deserializer.readByte() == 1;
        }
        if (checkBit(flags, BIT_HAS_WIFI)) {
            hasWifi = deserializer.readByte() == 1;
        }
        if (checkBit(flags, BIT_HAS_MUSIC)) {
            hasMusic = deserializer.readByte() == 1;
        }
        if (checkBit(flags, BIT_HAS_COATCHECK)) {
            hasCoatcheck = deserializer.readByte() == 1;
        }
        if (checkBit(flags, BIT_HAS_RESTROOM)) {
            hasRestroom = deserializer.readByte() == 1;
        }
        if (checkBit(flags, BIT_IS_WHEELCHAIR_ACCESSIBLE)) {
            isWheelchairAccessible = deserializer.readByte() == 1;
        }
        // Bit 38 adds one unsigned integer. Otherwise extraWifiInfo stays null.
        if (checkBit(flags, BIT_EXTRA_WIFI_INFO)) {
            extraWifiInfo = deserializer.readUnsignedInteger();
        }
        String phrasesString = deserializer.readString();
        if (phrasesString != null) {
            phrases = StringHelper.split(phrasesString, "\u001E");
        }
    }

    @Override
    public int classVersion() {
        return classVersion;
    }

    @Override
    public int compare(Indexable other) {
        // All place entries compare as equal, so no ordering is imposed.
        return 0;
    }

    /**
     * Shifting 1L rather than 1 keeps positions 32 to 40 inside the long. For example, pos 33
     * tests the value 2^33, which an int shift could not reach.
     */
    private boolean checkBit(long flags, int pos) {
        return (flags & (1L << pos)) != 0;
    }
}
