/*
 * Holds one place record as Gson reads it from JSON: each annotated field is filled from the key
 * of the same name, or from its @SerializedName key where one is given, and every getter returns
 * the stored value as-is with no computation or copying. Boxed fields (Float, Long, Integer,
 * Boolean) stay null when their key is missing, while primitive fields fall back to 0 or 0.0. The
 * static constants and the miniAttributes list are fixed values that no method of this class
 * reads.
 */
package com.elbedor.android.lib.poi.entities.onlinealgolia;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.poi.online.OnlineBoundary;
import com.elbedor.android.lib.poi.online.OpeningHours;

import java.util.ArrayList;
import java.util.List;

/**
 * No constructor is declared, so Gson creates instances itself and sets the private fields by
 * reflection; nothing here checks or normalizes what it sets.
 */
public class OnlineAlgoliaPlace {

    /**
     * Fixed tag strings that other code can compare with entries of the tags list; no method here
     * builds, parses or checks them.
     */
    public static final String TAG_WIKI_ARTICLE_EN 	 	 			= "wiki_article_en";
    public static final String TAG_WIKI_ARTICLE_FR	 	 			= "wiki_article_fr";
    public static final String TAG_WIKI_ARTICLE_DE	 	 			= "wiki_article_de";
    public static final String TAG_WIKI_ARTICLE_ES 	 	 			= "wiki_article_es";
    public static final String TAG_WIKI_ARTICLE_IT 	 	 			= "wiki_article_it";
    public static final String TAG_TOP_PLACE 	 	 				= "top_place";
    /**
     * Two-character prefixes ending in a colon, kept apart from the whole-word tags above; this
     * class never joins them to an id or splits them off.
     */
    public static final String TAG_PREFIX_CATEGORY_ID				= "c:";
    public static final String TAG_PREFIX_BOUNDARY_ID				= "b:";
    public static final String TAG_PREFIX_WIKI_TITLE				= "w:";

    /**
     * Consecutive values from 0 to 6, not single-bit masks, so for example BIT_SOURCE_FOURSQUARE
     * (3) equals BIT_SOURCE_WIKI | BIT_SOURCE_BOOKING; no method here tests them against
     * dataSourceMap.
     */
    public static final int BIT_SOURCE_OSM					= 0x0000;
    public static final int BIT_SOURCE_WIKI					= 0x0001;
    public static final int BIT_SOURCE_BOOKING				= 0x0002;
    public static final int BIT_SOURCE_FOURSQUARE			= 0x0003;
    public static final int BIT_SOURCE_ELBEDOR				= 0x0004;
    public static final int BIT_SOURCE_USER					= 0x0005;
    public static final int BIT_SOURCE_BOUNDARY				= 0x0006;

    /**
     * Serialized key names, not Java field names, so "objectID" stands for uniqueId and "score"
     * for user_visible_score; the list is public, static and mutable, so any caller's change
     * affects every later reader.
     */
    public static final List<String> miniAttributes = new ArrayList<>();
    
    static {
        // Fills the list once when the class loads, in this order; the entries are 19 of the JSON
        // keys mapped by the fields below.
        miniAttributes.add("modelVersion");
    	miniAttributes.add("objectID");
    	miniAttributes.add("_geoloc");
    	miniAttributes.add("fieldMap");
    	miniAttributes.add("dataSourceMap");
    	miniAttributes.add("name");
    	miniAttributes.add("name_en");
    	miniAttributes.add("name_de");
    	miniAttributes.add("name_fr");
    	miniAttributes.add("name_es");
    	miniAttributes.add("name_it");
    	miniAttributes.add("score");
    	miniAttributes.add("location_description_en");
    	miniAttributes.add("location_description_de");
    	miniAttributes.add("location_description_fr");
    	miniAttributes.add("location_description_es");
    	miniAttributes.add("location_description_it");
    	miniAttributes.add("category_ids");
    	miniAttributes.add("booking_reviews_score");
    }

    @Expose private int    modelVersion;

    /**
     * Gson reads the JSON key objectID into this long; a missing key leaves it at 0, so 0 cannot
     * be told apart from an absent id.
     */
    @Expose @SerializedName("objectID")               private long    uniqueId;
    @Expose @SerializedName("_geoloc")                private GeoLocation geoLoc;
    @Expose                                           private long    fieldMap;
    @Expose                                           private long    dataSourceMap;
    /**
     * Null when the JSON has no _tags key, not an empty list, so callers must check for null
     * before iterating.
     */
    @Expose @SerializedName("_tags")                  private List<String> tags;

    @Expose                                           private String  name;
    @Expose                                           private String  name_en;
    @Expose                                           private String  name_de;
    @Expose                                           private String  name_fr;
    @Expose                                           private String  name_es;
    @Expose                                           private String  name_it;
    @Expose                                           private String  wiki_abstract_en;
    @Expose                                           private String  wiki_abstract_de;
    @Expose                                           private String  wiki_abstract_fr;
    @Expose                                           private String  wiki_abstract_es;
    @Expose                                           private String  wiki_abstract_it;
    @Expose                                           private String  wiki_title_en;
    @Expose                                           private String  wiki_title_de;
    @Expose                                           private String  wiki_title_fr;
    @Expose                                           private String  wiki_title_es;
    @Expose                                           private String  wiki_title_it;
    /**
     * Boxed, unlike the two scores below: a missing wiki_score stays null, while a missing score
     * or search_ranking_score reads as 0.0f.
     */
    @Expose                                           private Float   wiki_score;
    /**
     * The JSON key "score" is what fills this field; the Java name is used only by the getter.
     */
    @Expose @SerializedName("score")                  private float   user_visible_score;
    @Expose                                           private float   search_ranking_score;

    @Expose                                           private String  twitter;
    @Expose                                           private String  facebook;
    /**
     * Nested object that Gson builds from the opening_hours JSON object with the same reflection
     * rules; null when the key is absent.
     */
    @Expose                                           private OpeningHours opening_hours;
    @Expose                                           private String  address;
    @Expose                                           private String  city;
    @Expose                                           private String  state;
    @Expose                                           private String  zip;
    @Expose                                           private String  country_code;
    @Expose                                           private String  location_description_en;
    @Expose                                           private String  location_description_de;
    @Expose                                           private String  location_description_fr;
    @Expose                                           private String  location_description_es;
    @Expose                                           private String  location_description_it;
    @Expose                                           private List<OnlineBoundary> boundaries;
    @Expose                                           private List<String> category_ids;
    @Expose                                           private String  phone;
    @Expose                                           private String  url;
    /**
     * Primitive, so an absent price_level and an explicit 0 give the same value.
     */
    @Expose                                           private int     price_level;

    /**
     * All booking fields are boxed, so each stays null when its key is missing; this lets callers
     * tell an absent price or rating apart from a real 0.
     */
    @Expose                                           private Long    booking_id;
    @Expose                                           private String  booking_url;
    @Expose                                           private Float   booking_price_min;
    @Expose                                           private Float   booking_price_max;
    @Expose                                           private Float   booking_rating;
    @Expose                                           private String  booking_currency;
    @Expose                                           private Integer booking_reviews_number;
    @Expose                                           private Float   booking_reviews_score;

    /**
     * Both a single id and a list are mapped, each from its own key, and nothing here keeps them
     * consistent with each other.
     */
    @Expose                                           private String  gyg_id;
    @Expose                                           private List<String> gyg_ids;

    /**
     * Three-state flags: true, false, or null when the key is missing, so code that unboxes them
     * without a null check will throw.
     */
    @Expose                                           private Boolean takesReservations;
    @Expose                                           private Boolean takesCreditCards;
    @Expose                                           private Boolean hasOutdoorSeating;
    @Expose                                           private Boolean hasParking;
    @Expose                                           private Boolean hasStreetParking;
    @Expose                                           private Boolean hasValetParking;
    @Expose                                           private Boolean hasWifi;
    @Expose                                           private Boolean hasMusic;
    @Expose                                           private Boolean hasCoatcheck;
    @Expose                                           private Boolean hasRestroom;
    @Expose                                           private Boolean isWheelchairAccessible;
    @Expose                                           private Integer extraWifiInfo;

    @Expose                                           private List<String> phrases;

    public int getModelVersion() {
        return modelVersion;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public GeoLocation getGeoLoc() {
        return geoLoc;
    }

    public long getFieldMap() {
        return fieldMap;
    }

    public long getDataSourceMap() {
        return dataSourceMap;
    }

    /**
     * Returns the list held by this object, not a copy, so a caller's changes show up in later
     * calls.
     */
    public List<String> getTags() {
        return tags;
    }

    public String getName() {
        return name;
    }

    public String getName_en() {
        return name_en;
    }

    public String getName_de() {
        return name_de;
    }

    public String getName_fr() {
        return name_fr;
    }

    public String getName_es() {
        return name_es;
    }

    public String getName_it() {
        return name_it;
    }

	public String getWiki_abstract_en() {
		return wiki_abstract_en;
	}

	public String getWiki_abstract_de() {
		return wiki_abstract_de;
	}

	public String getWiki_abstract_fr() {
		return wiki_abstract_fr;
	}

	public String getWiki_abstract_es() {
		return wiki_abstract_es;
	}

	public String getWiki_abstract_it() {
		return wiki_abstract_it;
	}

	public String getWiki_title_en() {
		return wiki_title_en;
	}

	public String getWiki_title_de() {
		return wiki_title_de;
	}

	public String getWiki_title_fr() {
		return wiki_title_fr;
	}

	public String getWiki_title_es() {
		return wiki_title_es;
	}

	public String getWiki_title_it() {
		return wiki_title_it;
	}

	public Float getWiki_score() {
		return wiki_score;
	}

	public float getUser_visible_score() {
        return user_visible_score;
    }

    public float getSearch_ranking_score() {
        return search_ranking_score;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getFacebook() {
        return facebook;
    }

    public OpeningHours getOpening_hours() {
        return opening_hours;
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

    public String getCountry_code() {
        return country_code;
    }

    public String getLocation_description_en() {
        return location_description_en;
    }

    public String getLocation_description_de() {
        return location_description_de;
    }

    public String getLocation_description_fr() {
        return location_description_fr;
    }

    public String getLocation_description_es() {
        return location_description_es;
    }

    public String getLocation_description_it() {
        return location_description_it;
    }

    public List<OnlineBoundary> getBoundaries() {
        return boundaries;
    }
    
    public List<String> getCategory_ids() {
        return category_ids;
    }

    public String getPhone() {
        return phone;
    }

    public String getUrl() {
        return url;
    }

    public int getPrice_level() {
        return price_level;
    }
    
    public Long getBooking_id() {
        return booking_id;
    }

    public String getBooking_url() {
        return booking_url;
    }

    public Float getBooking_price_min() {
        return booking_price_min;
    }

    public Float getBooking_price_max() {
        return booking_price_max;
    }

    public Float getBooking_rating() {
        return booking_rating;
    }

    public String getBooking_currency() {
        return booking_currency;
    }

    public Integer getBooking_reviews_number() {
        return booking_reviews_number;
    }

    public Float getBooking_reviews_score() {
        return booking_reviews_score;
    }

    public String getGyg_id() {
        return gyg_id;
    }

    public List<String> getGyg_ids() {
        return gyg_ids;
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

    public Boolean getIsWheelchairAccessible() {
        return isWheelchairAccessible;
    }

    public Integer getExtraWifiInfo() {
        return extraWifiInfo;
    }

    public List<String> getPhrases() {
        return phrases;
    }

}
