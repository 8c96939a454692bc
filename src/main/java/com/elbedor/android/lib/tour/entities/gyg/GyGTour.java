/*
 * Represents one tour as deserialized by Gson and adapts it to the Tour interface. Image URIs come
 * from the first picture only: a density-scaled pixel size goes to GyGPictureFormat.findBest, and
 * the chosen format is filled into that picture's SSL template. The price amount is read through
 * price and then values, while the currency comes from the request side, not from the tour data.
 * openTourDetails builds a tracked web URI, asks ElbedorHub to resolve it with a TourUrlRequest,
 * and opens either the resolved URL or the original URI in a Custom Tab from the response or error
 * callback.
 */
package com.elbedor.android.lib.tour.entities.gyg;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;

import androidx.browser.customtabs.CustomTabsIntent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.common.helpers.ToursHelper;
import com.elbedor.android.lib.common.tracking.ScreenSource;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.TourUrlRequest;
import com.elbedor.android.lib.hub.responses.TourUrlResponse;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.tour.entities.Tour;
import com.elbedor.android.lib.tour.gyg.requests.GetYourGuideRequest;

import java.util.Currency;
import java.util.List;
import java.util.Map;

/**
 * class holds immutable Get Your Guide entity
 */
@SuppressWarnings("UnusedDeclaration") public class GyGTour implements Tour {

  @Expose @SerializedName("tour_id") private long                    tourId;
  @Expose @SerializedName("tour_code") private String                tourCode;
  @Expose @SerializedName("cond_language")
  private                                      List<String>          conductionLanguages;
  @Expose private                              String                title;
  @Expose @SerializedName("abstract") private String                shortDescription;
  @Expose private                              String                description;
  @Expose @SerializedName("is_auto_translation")
  private                                      boolean               autoTranslated;
  @Expose @SerializedName("is_english_fallback")
  private                                      boolean               englishFallback;
  @Expose @SerializedName("additional_information")
  private                                      String                additionalInfo;
  @Expose private                              boolean               bestseller;
  @Expose private                              boolean               certified;
  /**
   * Boxed types here and below (Float, Integer, Boolean, Long) stay null when the key is absent,
   * so callers of these getters, and of getRating and getReviewCount, must handle null.
   */
  @Expose @SerializedName("overall_rating") private Float            overallRating;
  @Expose @SerializedName("number_of_ratings") private Integer       ratingCount;
  @Expose private                              List<String>          highlights;
  @Expose private                              String                inclusions;
  @Expose private                              String                exclusions;
  /**
   * getImageUri reads only the first element.
   */
  @Expose private                              List<GyGPicture>      pictures;
  @Expose private                              GyGCoordinates        coordinates;
  @Expose private                              GyGPrice              price;
  @Expose private                              List<GyGCategory>     categories;
  @Expose private                              List<GyGLocation>     locations;
  @Expose private                              String                url;
  @Expose private                              List<String>          translations;
  @Expose @SerializedName("free_sale") private Boolean                freeSale;
  @Expose @SerializedName("mobile_voucher") private Boolean               mobileVoucher;
  @Expose @SerializedName("supplier_id") private Long                 supplierId;
  @Expose private                                List<GyGDuration>    durations;
  @Expose @SerializedName("cancellation_policy_text") private String cancellationPolicy;

  /**
   * Gson instantiates through this private constructor; other classes do not create tours
   * directly.
   */
  private GyGTour() {
  }

  public long getTourId() {
    return tourId;
  }

  public String getTourCode() {
    return tourCode;
  }

  public List<String> getConductionLanguages() {
    return conductionLanguages;
  }

  public String getShortDescription() {
    return shortDescription;
  }

  public String getDescription() {
    return description;
  }

  public boolean isAutoTranslated() {
    return autoTranslated;
  }

  public boolean isEnglishFallback() {
    return englishFallback;
  }

  public String getAdditionalInfo() {
    return additionalInfo;
  }

  public boolean isBestseller() {
    return bestseller;
  }

  public boolean isCertified() {
    return certified;
  }

  public Float getOverallRating() {
    return overallRating;
  }

  public Integer getRatingCount() {
    return ratingCount;
  }

  public List<String> getHighlights() {
    return highlights;
  }

  public String getInclusions() {
    return inclusions;
  }

  public String getExclusions() {
    return exclusions;
  }

  public List<GyGPicture> getPictures() {
    return pictures;
  }

  public GyGCoordinates getCoordinates() {
    return coordinates;
  }

  public GyGPrice getPrice() {
    return price;
  }

  public List<GyGCategory> getCategories() {
    return categories;
  }

  public List<GyGLocation> getLocations() {
    return locations;
  }

  public String getUrl() {
    return url;
  }

  public List<String> getTranslations() {
    return translations;
  }

  public Boolean getFreeSale() {
    return freeSale;
  }

  public Boolean getMobileVoucher() {
    return mobileVoucher;
  }

  public Long getSupplierId() {
    return supplierId;
  }

  public List<GyGDuration> getDurations() {
    return durations;
  }

  public String getCancellationPolicy() {
    return cancellationPolicy;
  }

  @Override
  public String getTitle() {
    return title;
  }

  /**
   * Takes the first picture and returns its SSL URL for the best format at the given pixel size.
   * Returns null when the list is null or empty, or when its first entry is null; later pictures
   * are never consulted.
   */
  private Uri getImageUri(int width, int height, boolean crop) {
    if (pictures != null && !pictures.isEmpty()) {
      GyGPicture picture = pictures.iterator().next();
      return picture != null ? Uri.parse(picture.getSSLUrl(GyGPicture.GyGPictureFormat.findBest(width, height, crop))) : null;
    }
    return null;
  }

  @Override
  public Uri getThumbnailImageUri(DisplayMetrics displayMetrics) {
    // Requests a 100 by 100 square scaled by screen density and truncated to int, using density 1
    // when there are no metrics. The crop search then picks FORMAT_2 at density 1 and FORMAT_10
    // (150x150) at 1.5.
    return getImageUri((int)(100 * (displayMetrics != null ? displayMetrics.density : 1)), (int)(100 * (displayMetrics !=
                                                                                                       null ?
                                                                                                       displayMetrics
                                                                                                           .density :
                                                                                                       1)), true);
  }

  @Override
  public Uri getImageUri(DisplayMetrics displayMetrics) {
    // Same scheme with a 640 by 480 base, so at density 1 the crop search picks FORMAT_21, which
    // is exactly 640x480.
    return getImageUri((int)(640 * (displayMetrics != null ? displayMetrics.density : 1)), (int)(480 * (displayMetrics !=
                                                                                                       null ?
                                                                                                       displayMetrics
                                                                                                           .density :
                                                                                                       1)), true);
  }

  @Override
  public Float getRating() {
    return getOverallRating();
  }

  @Override
  public Integer getReviewCount() {
    return getRatingCount();
  }

  @Override
  public Float getPriceAmount() {
    // Walks price and then values, returning null if either is missing; otherwise it boxes the
    // primitive amount, so a missing amount key gives 0 rather than null.
    GyGPrice price = getPrice();
    if (price != null) {
      GyGValues values = price.getValues();
      if (values != null) {
        return values.getAmount();
      }
    }
    return null;
  }

  @Override
  public Currency getPriceCurrency() {
    // The code comes from GetYourGuideRequest, not from this tour, so all tours share whatever it
    // returns; Currency.getInstance throws IllegalArgumentException for an unknown code.
    return Currency.getInstance(GetYourGuideRequest.getGygCurrencyCode());
  }

  @Override
  public void openTourDetails(final Context ctx, final ScreenSource screenSource, final ScreenSource parentScreenSource, Place place) {

    // Built once and captured by both callbacks, so the success and error paths open the same kind
    // of tab.
    final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
    try {
      // The id passed is the tour id prefixed with t, so tour 123 becomes t123. This URI is both
      // the URL sent to the hub and the fallback opened on error.
      final Uri uri = ToursHelper.buildGygWebUriForGygId("t"+tourId, screenSource, parentScreenSource, ToursHelper.TourClickType.WEB, place);

      // Computed before the asynchronous query and captured, so whichever callback runs tracks the
      // same attributes.
      final Map<String, Object> trackingAttributes = ToursHelper.getTourTrackingAttributes(ctx, this, screenSource, parentScreenSource, ToursHelper.TourClickType.WEB, place);

      TrackingManager trackingManager = TrackingManager.getInstance();
      ElbedorHub elbedorHub = ElbedorHub.getInstance(ctx);
      String requestUrl = uri.toString();
      // Session data built from the tracking attributes is sent to the hub along with the URL.
      Map<String, Object> additionalData = trackingManager.createSessionDataWithEventAttributes(trackingAttributes);
      // open the hub-resolved URL, or fall back to the plain web URI if resolving fails
      elbedorHub.query(new TourUrlRequest(requestUrl, additionalData, new Response.Listener<TourUrlResponse>() {
        @Override
        public void onResponse(TourUrlResponse response) {
          try {
            // Opens the URL carried in the response data. trackTourOpen runs only if launchUrl did
            // not throw, so a missing browser activity is logged instead of being counted as an
            // open.
            customTabsIntent.launchUrl(ctx, Uri.parse(response.getData()));
            ToursHelper.trackTourOpen(trackingAttributes);
          } catch (ActivityNotFoundException e) {
            TrackingManager.getInstance().logException(e);
          }
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
          try {
            // Error path: opens the unresolved tracked URI, with the same tracking and exception
            // handling as the success path.
            customTabsIntent.launchUrl(ctx, uri);
            ToursHelper.trackTourOpen(trackingAttributes);
          } catch (ActivityNotFoundException e) {
            TrackingManager.getInstance().logException(e);
          }
        }
      }));
    } catch (ActivityNotFoundException e) {
      // Covers the synchronous setup; the tab launches run later inside the callbacks, which catch
      // ActivityNotFoundException themselves.
      TrackingManager.getInstance().logException(e);
    }
  }

  @Override
  public String toString() {
    // Lists every field; nested objects and lists print through their own toString.
    return "GyGTour{" +
           "tourId=" + tourId +
           ", tourCode='" + tourCode + '\'' +
           ", conductionLanguages=" + conductionLanguages +
           ", title='" + title + '\'' +
           ", shortDescription='" + shortDescription + '\'' +
           ", description='" + description + '\'' +
           ", autoTranslated=" + autoTranslated +
           ", englishFallback=" + englishFallback +
           ", additionalInfo='" + additionalInfo + '\'' +
           ", bestseller=" + bestseller +
           ", certified=" + certified +
           ", overallRating=" + overallRating +
           ", ratingCount=" + ratingCount +
           ", highlights=" + highlights +
           ", inclusions='" + inclusions + '\'' +
           ", exclusions='" + exclusions + '\'' +
           ", pictures=" + pictures +
           ", coordinates=" + coordinates +
           ", price=" + price +
           ", categories=" + categories +
           ", locations=" + locations +
           ", url='" + url + '\'' +
           ", translations=" + translations +
           ", freeSale=" + freeSale +
           ", mobileVoucher=" + mobileVoucher +
           ", supplierId=" + supplierId +
           ", durations=" + durations +
           ", cancellationPolicy='" + cancellationPolicy + '\'' +
           '}';
  }

  @Override
  public String getProviderName() {
    // A fixed provider label that does not come from the JSON.
    return "GetYourGuide";
  }
}
