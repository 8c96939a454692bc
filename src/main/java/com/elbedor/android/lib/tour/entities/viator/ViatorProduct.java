/*
 * Represents one bookable tour product as a Tour, holding the fields of a product record annotated
 * for Gson, with the code and webURL keys mapped to productId and url. The class defines no
 * constructor or setters, so its fields can only be filled by reflection, as Gson does. Most
 * methods return a field as is. The Tour methods pick an image URL by screen density, convert the
 * currency code into a Currency and open the product page. Opening asks the hub for a tracked URL
 * and launches the resulting URL in a Custom Tab, recording the same tracking attributes whether
 * the request succeeds or fails.
 */
package com.elbedor.android.lib.tour.entities.viator;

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

import java.util.Currency;
import java.util.List;
import java.util.Map;

public class ViatorProduct implements Tour {

    @Expose
    private Integer sortOrder;
    @Expose
    @SerializedName("code")
    private String productId;
    @Expose
    private String title;
    @Expose
    private String shortTitle;
    @Expose
    private String shortDescription;
    @Expose
    private String duration;
    @Expose
    @SerializedName("webURL")
    private String url;
    @Expose
    private String productUrlName;
    @Expose
    private String primaryDestinationUrlName;
    @Expose
    private String thumbnailHiResURL;
    @Expose
    private String thumbnailURL;
    @Expose
    private Integer photoCount;
    @Expose
    private Integer panoramaCount;
    @Expose
    private Integer videoCount;
    /**
     * Numeric and flag fields are boxed, so they stay null when absent from the data, and callers
     * that unbox them must check for null first.
     */
    @Expose
    private Float rating;
    @Expose
    private Integer reviewCount;
    /**
     * This single value backs both getPriceAmount and getPrice.
     */
    @Expose
    private Float price;
    @Expose
    private Integer primaryGroupId;
    @Expose
    private List<Integer> catIds;
    @Expose
    private List<Integer> subCatIds;
    @Expose
    private Integer primaryDestinationId;
    @Expose
    private String primaryDestinationName;
    @Expose
    private String priceFormatted;
    /**
     * Must be a code that Currency.getInstance accepts, because getPriceCurrency passes it there.
     */
    @Expose
    private String currencyCode;
    @Expose
    private Float merchantNetPriceFrom;
    @Expose
    private String merchantNetPriceFromFormatted;
    @Expose
    private Float rrp;
    @Expose
    private String rrpformatted;
    @Expose
    private Float savingAmount;
    @Expose
    private String savingAmountFormated;
    @Expose
    private Integer supplierCode;
    @Expose
    private String supplierName;
    @Expose
    private String specialReservationDetails;
    @Expose
    private Integer translationLevel;
    @Expose
    private Boolean merchantCancellable;
    @Expose
    private Boolean onSale;
    @Expose
    private Boolean specialReservation;
    @Expose
    private Boolean specialOfferAvailable;
    @Expose
    private Boolean available;
    @Expose
    private String bookingEngineId;
    @Expose
    private String essential;
    @Expose
    private String admission;

    public Integer getSortOrder() {
        return sortOrder;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Prefers the high-resolution thumbnail when no metrics are given or the screen density is at
     * least 2. Otherwise, or when no hi-res URL exists, it falls back to the regular thumbnail.
     * Example: density 1.5 gives thumbnailURL even if a hi-res URL is set, and density 3 with
     * thumbnailHiResURL null also gives thumbnailURL.
     */
    @Override
    public Uri getThumbnailImageUri(DisplayMetrics metrics) {
        if (metrics == null || metrics.density >= 2) {
            if (thumbnailHiResURL != null) {
                return Uri.parse(thumbnailHiResURL);
            }
        }
        return Uri.parse(thumbnailURL);
    }


    /**
     * Ignores the metrics and offers only the high-resolution URL, returning null when it is
     * absent rather than falling back to the small thumbnail.
     */
    @Override
    public Uri getImageUri(DisplayMetrics metrics) {
        if (thumbnailHiResURL != null) {
            return Uri.parse(thumbnailHiResURL);
        }
        return null;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getDuration() {
        return duration;
    }

    public String getUrl() {
        return url;
    }

    public String getProductUrlName() {
        return productUrlName;
    }

    public String getPrimaryDestinationUrlName() {
        return primaryDestinationUrlName;
    }

    public String getThumbnailHiResURL() {
        return thumbnailHiResURL;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public Integer getPhotoCount() {
        return photoCount;
    }

    public Integer getPanoramaCount() {
        return panoramaCount;
    }

    public Integer getVideoCount() {
        return videoCount;
    }

    @Override
    public Float getRating() {
        return rating;
    }

    @Override
    public Integer getReviewCount() {
        return reviewCount;
    }

    /**
     * Returns the same value as getPrice; this is the Tour interface's view of it, paired with
     * getPriceCurrency.
     */
    @Override
    public Float getPriceAmount() {
        return price;
    }

    /**
     * Returns null when no currency code is set; a code that Currency.getInstance does not
     * recognize makes it throw IllegalArgumentException.
     */
    @Override
    public Currency getPriceCurrency() {
        return currencyCode != null ? Currency.getInstance(currencyCode) : null;
    }

    public Float getPrice() {
        return price;
    }

    public Integer getPrimaryGroupId() {
        return primaryGroupId;
    }

    public List<Integer> getCatIds() {
        return catIds;
    }

    public List<Integer> getSubCatIds() {
        return subCatIds;
    }

    public Integer getPrimaryDestinationId() {
        return primaryDestinationId;
    }

    public String getPrimaryDestinationName() {
        return primaryDestinationName;
    }

    public String getPriceFormatted() {
        return priceFormatted;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public Float getMerchantNetPriceFrom() {
        return merchantNetPriceFrom;
    }

    public String getMerchantNetPriceFromFormatted() {
        return merchantNetPriceFromFormatted;
    }

    public Float getRrp() {
        return rrp;
    }

    public String getRrpformatted() {
        return rrpformatted;
    }

    public Float getSavingAmount() {
        return savingAmount;
    }

    public String getSavingAmountFormated() {
        return savingAmountFormated;
    }

    public Integer getSupplierCode() {
        return supplierCode;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public String getSpecialReservationDetails() {
        return specialReservationDetails;
    }

    public Integer getTranslationLevel() {
        return translationLevel;
    }

    public Boolean getMerchantCancellable() {
        return merchantCancellable;
    }

    public Boolean getOnSale() {
        return onSale;
    }

    public Boolean getSpecialReservation() {
        return specialReservation;
    }

    public Boolean getSpecialOfferAvailable() {
        return specialOfferAvailable;
    }

    public Boolean getAvailable() {
        return available;
    }

    public String getBookingEngineId() {
        return bookingEngineId;
    }

    public String getEssential() {
        return essential;
    }

    public String getAdmission() {
        return admission;
    }

    /**
     * Does nothing when url is null. Otherwise it asks the hub singleton to resolve the product
     * URL together with session data built from the tracking attributes. The tab opens only once
     * the response or the error arrives, so opening is asynchronous. Origin, provenance and place
     * only feed the tracking attributes.
     */
    @Override
    public void openTourDetails(Context ctx, ScreenSource origin, ScreenSource provenance,
                                Place place) {
        if (url != null) {
            // Built before the request and declared final so that both anonymous listeners below
            // can capture and launch the same intent.
            final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            // Computed once and shared: the same map goes into the request's session data and into
            // trackTourOpen in either callback, so the recorded open event matches what was sent.
            final Map attributes = ToursHelper.getTourTrackingAttributes(ctx,
                    this, origin, provenance, ToursHelper.TourClickType.WEB, place);
            final TrackingManager tm = TrackingManager.getInstance();
            ElbedorHub.getInstance(ctx).query(new TourUrlRequest(url,
                    tm.createSessionDataWithEventAttributes(attributes),
                    new Response.Listener<TourUrlResponse>() {
                        @Override
                        public void onResponse(TourUrlResponse response) {
                            // Opens the URL returned by the hub in place of the product URL, then
                            // records the open.
                            customTabsIntent.launchUrl(ctx, Uri.parse(response.getData()));
                            ToursHelper.trackTourOpen(attributes);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // fall back to the plain product URL
                            customTabsIntent.launchUrl(ctx, Uri.parse(url));
                            // The open is still recorded with the same attributes as on success,
                            // so tracking does not depend on the hub answering.
                            ToursHelper.trackTourOpen(attributes);
                        }
                    }));
        }
    }

    /**
     * Includes every field, with string values wrapped in single quotes and the category lists
     * printed through their own toString.
     */
    @Override
    public String toString() {
        return "ViatorProduct{" +
                "sortOrder=" + sortOrder +
                ", productId='" + productId + '\'' +
                ", title='" + title + '\'' +
                ", shortTitle='" + shortTitle + '\'' +
                ", shortDescription='" + shortDescription + '\'' +
                ", duration='" + duration + '\'' +
                ", url='" + url + '\'' +
                ", productUrlName='" + productUrlName + '\'' +
                ", primaryDestinationUrlName='" + primaryDestinationUrlName + '\'' +
                ", thumbnailHiResURL='" + thumbnailHiResURL + '\'' +
                ", thumbnailURL='" + thumbnailURL + '\'' +
                ", photoCount=" + photoCount +
                ", panoramaCount=" + panoramaCount +
                ", videoCount=" + videoCount +
                ", rating=" + rating +
                ", reviewCount=" + reviewCount +
                ", price=" + price +
                ", primaryGroupId=" + primaryGroupId +
                ", catIds=" + catIds +
                ", subCatIds=" + subCatIds +
                ", primaryDestinationId=" + primaryDestinationId +
                ", primaryDestinationName='" + primaryDestinationName + '\'' +
                ", priceFormatted='" + priceFormatted + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", merchantNetPriceFrom=" + merchantNetPriceFrom +
                ", merchantNetPriceFromFormatted='" + merchantNetPriceFromFormatted + '\'' +
                ", rrp=" + rrp +
                ", rrpformatted='" + rrpformatted + '\'' +
                ", savingAmount=" + savingAmount +
                ", savingAmountFormated='" + savingAmountFormated + '\'' +
                ", supplierCode=" + supplierCode +
                ", supplierName='" + supplierName + '\'' +
                ", specialReservationDetails='" + specialReservationDetails + '\'' +
                ", translationLevel=" + translationLevel +
                ", merchantCancellable=" + merchantCancellable +
                ", onSale=" + onSale +
                ", specialReservation=" + specialReservation +
                ", specialOfferAvailable=" + specialOfferAvailable +
                ", available=" + available +
                ", bookingEngineId='" + bookingEngineId + '\'' +
                ", essential='" + essential + '\'' +
                ", admission='" + admission + '\'' +
                '}';
    }

    /**
     * Fixed provider label reported through the Tour interface, the same for every product.
     */
    @Override
    public String getProviderName() {
        return "Viator";
    }
}
