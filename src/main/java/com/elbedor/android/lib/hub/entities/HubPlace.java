/*
 * Holds one place record exchanged with the hub as JSON through Gson, with annotated fields bound
 * to JSON keys and getters that turn stored zeros and empty strings into null. Contact and booking
 * details live in a nested Meta object that travels as a JSON string under the "meta" key.
 * GsonPostProcessor parses that string after deserialization and writes it back as a string on
 * serialization. The same processor derives the place type from a "publish" flag when "objType" is
 * missing, and only there do that fallback and the meta parsing happen. Setters store values as
 * given; normalization happens only on read.
 */
package com.elbedor.android.lib.hub.entities;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.hub.responses.NonPageableHubResponse;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.offline.OfflineCategory;

import io.gsonfire.PostProcessor;

import java.util.List;

/**
 * Extends NonPageableHubResponse, whose own string form toString appends at the end.
 */
public class HubPlace extends NonPageableHubResponse {

  /**
   * Bound to the JSON key clientId, while the key id goes to hubId below; keep the two apart when
   * mapping identifiers.
   */
  @SerializedName("clientId")
  @Expose
  private Long id;

  @SerializedName("modelVersion")
  @Expose
  private Integer modelVersion;

  @SerializedName("id")
  @Expose
  private Long hubId;

  @SerializedName("uniqueId")
  @Expose
  private Long uniqueId;

  @SerializedName("name")
  @Expose
  private String name;

  /**
   * Latitude and longitude are returned unchanged by their getters, so a stored 0.0 stays 0.0,
   * unlike the other numeric fields.
   */
  @SerializedName("latitude")
  @Expose
  private Double lat;

  @SerializedName("longitude")
  @Expose
  private Double lng;

  /**
   * Stored as the integer form of Place.Type; getType maps it back through fromOrdinal and setType
   * stores Type.getType().
   */
  @SerializedName("objType")
  @Expose
  private Integer type;

  /**
   * Single numeric offline category; getOfflineCategoryId reads it together with type and
   * onlineCategoryIds before returning it.
   */
  @SerializedName("categoryId")
  @Expose
  private Integer categoryId;

  /**
   * Online category identifiers as strings; a non-empty list suppresses the user-pin offline
   * category.
   */
  @SerializedName("categoryIds")
  @Expose
  private List<String> onlineCategoryIds;

  @SerializedName("name_EN")
  @Expose
  private String nameEn;

  @SerializedName("name_DE")
  @Expose
  private String nameDe;

  @SerializedName("name_FR")
  @Expose
  private String nameFr;

  @SerializedName("name_ES")
  @Expose
  private String nameEs;

  @SerializedName("name_IT")
  @Expose
  private String nameIt;

  private Meta meta;

  /**
   * The key elbedorScore maps here, while the key score maps to wikiScore below.
   */
  @SerializedName("elbedorScore")
  @Expose
  private Float score;

  @SerializedName("score")
  @Expose
  private Float wikiScore;

  @SerializedName("locationDescription")
  @Expose
  private String locationDescription;

  @SerializedName("locationDescription_EN")
  @Expose
  private String locationDescriptionEn;

  @SerializedName("locationDescription_DE")
  @Expose
  private String locationDescriptionDe;

  @SerializedName("locationDescription_FR")
  @Expose
  private String locationDescriptionFr;

  @SerializedName("locationDescription_ES")
  @Expose
  private String locationDescriptionEs;

  @SerializedName("locationDescription_IT")
  @Expose
  private String locationDescriptionIt;

  @SerializedName("locationDescriptionGlobal")
  @Expose
  private String locationDescriptionGlobal;

  @SerializedName("locationDescriptionGlobal_EN")
  @Expose
  private String locationDescriptionGlobalEn;

  @SerializedName("locationDescriptionGlobal_DE")
  @Expose
  private String locationDescriptionGlobalDe;

  @SerializedName("locationDescriptionGlobal_FR")
  @Expose
  private String locationDescriptionGlobalFr;

  @SerializedName("locationDescriptionGlobal_ES")
  @Expose
  private String locationDescriptionGlobalEs;

  @SerializedName("locationDescriptionGlobal_IT")
  @Expose
  private String locationDescriptionGlobalIt;

  @SerializedName("privateAuthorId")
  @Expose
  private Long privateAuthorId;

  /**
   * The overloads for Long, Integer, Float and Double map both null and zero to null, so callers
   * can treat absence and zero alike; any other value comes back as is.
   */
  private Long convertZeroToNull(Long value) {
    if (value == null) {
      return null;
    }

    if (value == 0) {
      return null;
    }

    return value;
  }

  private Integer convertZeroToNull(Integer value) {
    if (value == null) {
      return null;
    }

    if (value == 0) {
      return null;
    }

    return value;
  }

  private Float convertZeroToNull(Float value) {
    if (value == null) {
      return null;
    }

    // Unboxes to compare, so -0.0f also counts as zero and becomes null, while NaN is not equal to
    // 0 and passes through.
    if (value == 0) {
      return null;
    }

    return value;
  }

  private Double convertZeroToNull(Double value) {
    if (value == null) {
      return null;
    }

    if (value == 0) {
      return null;
    }

    return value;
  }

  /**
   * An empty string becomes null; a string of spaces is not empty and passes through.
   */
  private String convertEmptyToNull(String value) {
    if (value == null) {
      return null;
    }

    if (value.isEmpty()) {
      return null;
    }

    return value;
  }

  /**
   * True when getName yields a non-null value and both coordinates are present; getName
   * substitutes text for a missing name, so a missing name alone does not make this false.
   */
  public boolean isValid() {
    return getName() != null && getLat() != null && getLng() != null;
  }

  public Long getId() {
    return convertZeroToNull(id);
  }

  /**
   * Example: setId(0L) stores 0, and getId then returns null because the getter maps zero to null.
   */
  public void setId(Long id) {
    this.id = id;
  }

  public Integer getModelVersion() {
    return convertZeroToNull(modelVersion);
  }

  public void setModelVersion(Integer modelVersion) {
    this.modelVersion = modelVersion;
  }

  public Long getHubId() {
    return convertZeroToNull(hubId);
  }

  public void setHubId(Long hubId) {
    this.hubId = hubId;
  }

  public Long getUniqueId() {
    return convertZeroToNull(uniqueId);
  }

  public void setUniqueId(Long uniqueId) {
    this.uniqueId = uniqueId;
  }

  /**
   * Never returns null: a null or empty name becomes the localized my_saved_place string for
   * private types and an empty string otherwise. Example: name "" with a private type gives the
   * saved-place text, while name "" with a null type gives "". The resource is read through
   * CityMaps2GoApplication.get(), so the application instance must be available when this runs.
   */
  public String getName() {
    String result = convertEmptyToNull(this.name);
    Place.Type type = getType();

    if (result == null) {
      if (type != null && type.isPrivateType()) {
        result = CityMaps2GoApplication.get().getString(R.string.my_saved_place);
      }
      else {
        result = "";
      }
    }

    return result;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Double getLat() {
    return lat;
  }

  public void setLat(Double lat) {
    this.lat = lat;
  }

  public Double getLng() {
    return lng;
  }

  public void setLng(Double lng) {
    this.lng = lng;
  }

  public Place.Type getType() {
    // A null stored type yields null without calling fromOrdinal.
    return type != null ? Place.Type.fromOrdinal(type) : null;
  }

  /**
   * A null type clears the stored integer.
   */
  public void setType(Place.Type type) {
    this.type = type != null ? type.getType() : null;
  }

  /**
   * A zero or null category yields null before the user-pin check is reached.
   */
  public Integer getOfflineCategoryId() {
    Integer offlineCategoryId = convertZeroToNull(this.categoryId);
    if (offlineCategoryId == null) {
      return null;
    }

    // category 100001 is dropped for public places and for places that carry online categories
    if (offlineCategoryId == OfflineCategory.OFFLINE_CATEGORY_USER_PIN) {
      // Example: a categoryId equal to the user-pin constant with type PUBLIC returns null; with
      // type PRIVATE and onlineCategoryIds ["12"] it also returns null, while PRIVATE with a null
      // or empty list returns the pin id.
      if (getType() == Place.Type.PUBLIC) {
        return null;
      }
      List<String> onlineCategoryIds = this.onlineCategoryIds;
      if (onlineCategoryIds != null && !onlineCategoryIds.isEmpty()) {
        return null;
      }
    }

    return offlineCategoryId;
  }

  public void setOfflineCategoryId(Integer categoryId) {
    this.categoryId = categoryId;
  }

  /**
   * Returns the stored list itself rather than a copy, so changes made by the caller alter this
   * place.
   */
  public List<String> getOnlineCategoryIds() {
    return this.onlineCategoryIds;
  }

  public void setOnlineCategoryIds(List<String> categoryIds) {
    this.onlineCategoryIds = categoryIds;
  }

  public String getNameEn() {
    return convertEmptyToNull(nameEn);
  }

  public void setNameEn(String nameEn) {
    this.nameEn = nameEn;
  }

  public String getNameDe() {
    return convertEmptyToNull(nameDe);
  }

  public void setNameDe(String nameDe) {
    this.nameDe = nameDe;
  }

  public String getNameFr() {
    return convertEmptyToNull(nameFr);
  }

  public void setNameFr(String nameFr) {
    this.nameFr = nameFr;
  }

  public String getNameEs() {
    return convertEmptyToNull(nameEs);
  }

  public void setNameEs(String nameEs) {
    this.nameEs = nameEs;
  }

  public String getNameIt() {
    return convertEmptyToNull(nameIt);
  }

  public void setNameIt(String nameIt) {
    this.nameIt = nameIt;
  }

  public Float getScore() {
    return convertZeroToNull(score);
  }

  public void setScore(Float score) {
    this.score = score;
  }

  public Float getWikiScore() {
    return convertZeroToNull(wikiScore);
  }

  public void setWikiScore(Float wikiScore) {
    this.wikiScore = wikiScore;
  }

  public String getLocationDescription() {
    return convertEmptyToNull(locationDescription);
  }

  public void setLocationDescription(String locationDescription) {
    this.locationDescription = locationDescription;
  }

  public String getLocationDescriptionEn() {
    return convertEmptyToNull(locationDescriptionEn);
  }

  public void setLocationDescriptionEn(String locationDescriptionEn) {
    this.locationDescriptionEn = locationDescriptionEn;
  }

  public String getLocationDescriptionDe() {
    return convertEmptyToNull(locationDescriptionDe);
  }

  public void setLocationDescriptionDe(String locationDescriptionDe) {
    this.locationDescriptionDe = locationDescriptionDe;
  }

  public String getLocationDescriptionFr() {
    return convertEmptyToNull(locationDescriptionFr);
  }

  public void setLocationDescriptionFr(String locationDescriptionFr) {
    this.locationDescriptionFr = locationDescriptionFr;
  }

  public String getLocationDescriptionEs() {
    return convertEmptyToNull(locationDescriptionEs);
  }

  public void setLocationDescriptionEs(String locationDescriptionEs) {
    this.locationDescriptionEs = locationDescriptionEs;
  }

  public String getLocationDescriptionIt() {
    return convertEmptyToNull(locationDescriptionIt);
  }

  public void setLocationDescriptionIt(String locationDescriptionIt) {
    this.locationDescriptionIt = locationDescriptionIt;
  }

  public String getLocationDescriptionGlobal() {
    return convertEmptyToNull(locationDescriptionGlobal);
  }

  public void setLocationDescriptionGlobal(String locationDescriptionGlobal) {
    this.locationDescriptionGlobal = locationDescriptionGlobal;
  }

  public String getLocationDescriptionGlobalEn() {
    return convertEmptyToNull(locationDescriptionGlobalEn);
  }

  public void setLocationDescriptionGlobalEn(String locationDescriptionGlobalEn) {
    this.locationDescriptionGlobalEn = locationDescriptionGlobalEn;
  }

  public String getLocationDescriptionGlobalDe() {
    return convertEmptyToNull(locationDescriptionGlobalDe);
  }

  public void setLocationDescriptionGlobalDe(String locationDescriptionGlobalDe) {
    this.locationDescriptionGlobalDe = locationDescriptionGlobalDe;
  }

  public String getLocationDescriptionGlobalFr() {
    return convertEmptyToNull(locationDescriptionGlobalFr);
  }

  public void setLocationDescriptionGlobalFr(String locationDescriptionGlobalFr) {
    this.locationDescriptionGlobalFr = locationDescriptionGlobalFr;
  }

  public String getLocationDescriptionGlobalEs() {
    return convertEmptyToNull(locationDescriptionGlobalEs);
  }

  public void setLocationDescriptionGlobalEs(String locationDescriptionGlobalEs) {
    this.locationDescriptionGlobalEs = locationDescriptionGlobalEs;
  }

  public String getLocationDescriptionGlobalIt() {
    return convertEmptyToNull(locationDescriptionGlobalIt);
  }

  public void setLocationDescriptionGlobalIt(String locationDescriptionGlobalIt) {
    this.locationDescriptionGlobalIt = locationDescriptionGlobalIt;
  }

  public Long getPrivateAuthorId() {
    return convertZeroToNull(privateAuthorId);
  }

  public void setPrivateAuthorId(Long privateAuthorId) {
    this.privateAuthorId = privateAuthorId;
  }

  /**
   * Meta accessors are synchronized on this place, so the lazy creation of meta in a setter and
   * reads of it by other accessors do not interleave; a getter returns null while meta is absent.
   */
  public synchronized String getPhone() {
    return meta != null ? convertEmptyToNull(meta.phone) : null;
  }

  public synchronized void setPhone(String phone) {
    // Creates Meta on first write so a place without meta can gain one field at a time; the other
    // Meta fields stay null.
    if (meta == null) {
      meta = new Meta();
    }
    meta.phone = phone;
  }

  public synchronized String getWebsite() {
    return meta != null ? convertEmptyToNull(meta.website) : null;
  }

  public synchronized void setWebsite(String website) {
    if (meta == null) {
      meta = new Meta();
    }
    meta.website = website;
  }

  public synchronized String getOpeningHours() {
    return meta != null ? convertEmptyToNull(meta.openingHours) : null;
  }

  public synchronized void setOpeningHours(String openingHours) {
    if (meta == null) {
      meta = new Meta();
    }
    meta.openingHours = openingHours;
  }

  public synchronized String getStreet() {
    return meta != null ? convertEmptyToNull(meta.street) : null;
  }

  public synchronized void setStreet(String street) {
    if (meta == null) {
      meta = new Meta();
    }
    meta.street = street;
  }

  public synchronized Long getBookingId() {
    // A zero booking id reads as null, like the top-level numeric getters.
    return meta != null ? convertZeroToNull(meta.bookingId) : null;
  }

  public synchronized void setBookingId(Long bookingId) {
    if (meta == null) {
      meta = new Meta();
    }
    meta.bookingId = bookingId;
  }

  public synchronized Float getBookingPriceMin() {
    return meta != null ? convertZeroToNull(meta.bookingPriceMin) : null;
  }

  public synchronized void setBookingPriceMin(Float bookingPriceMin) {
    if (meta == null) {
      meta = new Meta();
    }
    meta.bookingPriceMin = bookingPriceMin;
  }

  public synchronized Float getBookingPriceMax() {
    return meta != null ? convertZeroToNull(meta.bookingPriceMax) : null;
  }

  public synchronized void setBookingPriceMax(Float bookingPriceMax) {
    if (meta == null) {
      meta = new Meta();
    }
    meta.bookingPriceMax = bookingPriceMax;
  }

  public synchronized Float getBookingRating() {
    return meta != null ? convertZeroToNull(meta.bookingRating) : null;
  }

  public synchronized void setBookingRating(Float bookingRating) {
    if (meta == null) {
      meta = new Meta();
    }
    meta.bookingRating = bookingRating;
  }

  public synchronized String getBookingUrl() {
    return meta != null ? convertEmptyToNull(meta.bookingUrl) : null;
  }

  public synchronized void setBookingUrl(String bookingUrl) {
    if (meta == null) {
      meta = new Meta();
    }
    meta.bookingUrl = bookingUrl;
  }

  public synchronized String getBookingCurrency() {
    return meta != null ? convertEmptyToNull(meta.bookingCurrency) : null;
  }

  public synchronized void setBookingCurrency(String bookingCurrency) {
    if (meta == null) {
      meta = new Meta();
    }
    meta.bookingCurrency = bookingCurrency;
  }

  public synchronized Integer getBookingReviewsNumber() {
    return meta != null ? convertZeroToNull(meta.bookingReviewsNumber) : null;
  }

  public synchronized void setBookingReviewsNumber(Integer bookingReviewsNumber) {
    if (meta == null) {
      meta = new Meta();
    }
    meta.bookingReviewsNumber = bookingReviewsNumber;
  }

  public synchronized Float getBookingReviewsScore() {
    return meta != null ? convertZeroToNull(meta.bookingReviewsScore) : null;
  }

  public synchronized void setBookingReviewsScore(Float bookingReviewsScore) {
    if (meta == null) {
      meta = new Meta();
    }
    meta.bookingReviewsScore = bookingReviewsScore;
  }

  /**
   * Prints raw field values rather than the normalized getter results, so stored zeros and empty
   * strings show as they are, followed by the superclass string.
   */
  @Override
  public String toString() {
    return "HubPlace{" +
        "id=" + id +
        ", modelVersion=" + modelVersion +
        ", hubId=" + hubId +
        ", uniqueId=" + uniqueId +
        ", name='" + name + '\'' +
        ", lat=" + lat +
        ", lng=" + lng +
        ", type=" + type +
        ", categoryId=" + categoryId +
        ", onlineCategoryIds=" + onlineCategoryIds +
        ", nameEn='" + nameEn + '\'' +
        ", nameDe='" + nameDe + '\'' +
        ", nameFr='" + nameFr + '\'' +
        ", nameEs='" + nameEs + '\'' +
        ", nameIt='" + nameIt + '\'' +
        ", meta=" + meta +
        ", score=" + score +
        ", wikiScore=" + wikiScore +
        ", locationDescription='" + locationDescription + '\'' +
        ", locationDescriptionEn='" + locationDescriptionEn + '\'' +
        ", locationDescriptionDe='" + locationDescriptionDe + '\'' +
        ", locationDescriptionFr='" + locationDescriptionFr + '\'' +
        ", locationDescriptionEs='" + locationDescriptionEs + '\'' +
        ", locationDescriptionIt='" + locationDescriptionIt + '\'' +
        ", locationDescriptionGlobal='" + locationDescriptionGlobal + '\'' +
        ", locationDescriptionGlobalEn='" + locationDescriptionGlobalEn + '\'' +
        ", locationDescriptionGlobalDe='" + locationDescriptionGlobalDe + '\'' +
        ", locationDescriptionGlobalFr='" + locationDescriptionGlobalFr + '\'' +
        ", locationDescriptionGlobalEs='" + locationDescriptionGlobalEs + '\'' +
        ", locationDescriptionGlobalIt='" + locationDescriptionGlobalIt + '\'' +
        ", privateAuthorId=" + privateAuthorId +
        "} " + super.toString();
  }

  /**
   * Contact and booking details carried inside the meta JSON string, under upper-case keys such as
   * HOTEL_ID and URL_PATH. Being private, it is used only by the accessors above and the post
   * processor below.
   */
  private class Meta {

    @SerializedName("ADDRSTREET")
    @Expose
    private String street;

    @SerializedName("PHONE")
    @Expose
    private String phone;

    @SerializedName("WEBSITE")
    @Expose
    private String website;

    @SerializedName("OPENING_HOURS")
    @Expose
    private String openingHours;

    @SerializedName("HOTEL_ID")
    @Expose
    private Long bookingId;

    @SerializedName("PRICE_MIN")
    @Expose
    private Float bookingPriceMin;

    @SerializedName("PRICE_MAX")
    @Expose
    private Float bookingPriceMax;

    @SerializedName("RATING")
    @Expose
    private Float bookingRating;

    @SerializedName("URL_PATH")
    @Expose
    private String bookingUrl;

    @SerializedName("CURRENCY")
    @Expose
    private String bookingCurrency;

    @SerializedName("REVIEWS_NUMBER")
    @Expose
    private Integer bookingReviewsNumber;

    @SerializedName("REVIEWS_SCORE")
    @Expose
    private Float bookingReviewsScore;

    @Override
    public String toString() {
      return "Meta{" +
          "phone='" + phone + '\'' +
          ", website='" + website + '\'' +
          ", openingHours='" + openingHours + '\'' +
          ", street='" + street + '\'' +
          ", bookingId=" + bookingId +
          ", bookingPriceMin=" + bookingPriceMin +
          ", bookingPriceMax=" + bookingPriceMax +
          ", bookingRating=" + bookingRating +
          ", bookingUrl='" + bookingUrl + '\'' +
          ", bookingCurrency='" + bookingCurrency + '\'' +
          ", bookingReviewsNumber=" + bookingReviewsNumber +
          ", bookingReviewsScore=" + bookingReviewsScore +
          '}';
    }
  }

  /**
   * Gson-fire hooks that run after Gson has built or written a HubPlace, handling the publish flag
   * and the string-encoded meta that plain field binding does not cover.
   */
  public static class GsonPostProcessor implements PostProcessor<HubPlace> {
    @Override
    public void postDeserialize(HubPlace place, JsonElement src, Gson gson) {
      // Skips non-object JSON and a null place, leaving the place untouched.
      if (src.isJsonObject() && place != null) {
        JsonObject root = src.getAsJsonObject();

        JsonElement jePublish = root.get("publish");
        if (jePublish != null && jePublish.isJsonPrimitive()) {
          JsonPrimitive jpPublish = jePublish.getAsJsonPrimitive();

          if (jpPublish != null) {
            // An objType from the JSON wins, and publish fills the type only when none was set.
            // Example: publish true with no objType gives PUBLIC, and publish false gives PRIVATE.
            if (place.getType() == null) {
              try {
                place.setType(jpPublish.getAsBoolean() ? Place.Type.PUBLIC : Place.Type.PRIVATE);
              }
              catch (JsonSyntaxException jse) {
                // If reading the flag as a boolean throws JsonSyntaxException, the place is
                // treated as private.
                place.setType(Place.Type.PRIVATE);
              }
            }
          }
        }

        JsonElement jeMeta = root.get("meta");
        // meta arrives as a string holding JSON, not as a nested object, so it is parsed with a
        // second fromJson call; an object-valued meta is not handled here.
        if (jeMeta != null && jeMeta.isJsonPrimitive()) {
          JsonPrimitive jpMeta = jeMeta.getAsJsonPrimitive();

          if (jpMeta != null) {
            String metaJson = jpMeta.getAsString();
            // When StringHelper reports the string as empty, parsing is skipped and meta keeps its
            // current value.
            if (StringHelper.isNotEmpty(metaJson)) {
              try {
                // Malformed JSON is swallowed, so meta keeps whatever value it had and the rest of
                // the place stays usable.
                place.meta = gson.fromJson(metaJson, Meta.class);
              }
              catch (JsonSyntaxException jse) {
                // ignore invalid meta
              }
            }
          }
        }
      }
    }

    @Override
    public void postSerialize(JsonElement result, HubPlace place, Gson gson) {
      if (result.isJsonObject() && place != null) {
        JsonObject root = result.getAsJsonObject();

        Place.Type type = place.getType();
        // publish is written as the inverse of isPrivateType, mirroring the read side; a null type
        // writes no publish key.
        if (type != null) {
          root.add("publish", new JsonPrimitive(!type.isPrivateType()));
        }

        // Meta is serialized to a JSON string and stored as a string property, so the output has
        // the shape postDeserialize expects; a null meta omits the key.
        if (place.meta != null) {
          root.addProperty("meta", gson.toJson(place.meta, Meta.class));
        }
      }
    }
  }
}
