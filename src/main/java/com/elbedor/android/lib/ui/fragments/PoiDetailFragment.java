/*
 * Shows the detail screen for one place taken from the host PoiDetailActivity: a cover image and a
 * header with name, category and location, then three optional sections for contact and price
 * details, weekly opening hours and yes/no features. onCreateView only binds views. onResume
 * re-reads the place from the activity, fills the header, and then calls setImage, setInfo,
 * setOpeningHours and setFeatures. Each section builder clears its container, hides it, adds one
 * PoiInformationView row per value that is present, and shows the section only if at least one row
 * was added. The show-on-map and check-availability buttons both go through onClick, which opens
 * the map screen or the booking web page.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.material.appbar.AppBarLayout;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.TrackingHelper;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.online.OpeningHours;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.views.KenBurnsView;
import com.elbedor.android.lib.ui.views.PoiInformationView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the click listener for both buttons and as the app bar offset listener, and registers
 * itself for each.
 */
public class PoiDetailFragment extends ElbedorFragment implements View.OnClickListener, AppBarLayout.OnOffsetChangedListener {

    /**
     * Passed as the second argument to UnitHelper.formattedOpeningHoursDay for every opening-hours
     * row label.
     */
    private static final int MAX_SHOW_UP_OPENING_HOURS = 2;
    /**
     * Size of the per-day slot list in setOpeningHours, where day numbers 1 to 7 map to indexes 0
     * to 6 and each slot gets one row.
     */
    private static final int NUMBER_OF_DAYS = 7;

    private KenBurnsView ivCoverImage;
    private ImageView ivCoverImagePlaceholder;

    private TextView tvName;
    private TextView tvCategory;
    private TextView tvLocation;
    private Button btnShowOnMap;

    private Button tvCheckAvailability;
    private LinearLayout llInformation;
    private View vSeparatorInfo;

    private LinearLayout llHoursView;
    private LinearLayout llHours;
    private View vSeparatorHours;

    private LinearLayout llFeaturesView;
    private LinearLayout llFeatures;
    private View vSeparatorFeatures;

    private View ivFoursquareLogo;

    /**
     * Set in onResume from the host activity and read by the section builders and both click
     * handlers. It keeps its previous value, null at first, when the host is not a
     * PoiDetailActivity, and in that case onResume fills nothing.
     */
    private Place place;

    /**
     * Takes no arguments because the place and the image URL are read from the host activity on
     * resume, so the fragment shows content only inside a PoiDetailActivity.
     */
    public static Fragment newInstance() {
        return new PoiDetailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares that this fragment contributes to the host's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With no attached activity no view is created, and none of the view fields below are
        // assigned.
        if (getLifecycleActivity() == null) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.fragment_poi_detail, container, false);

        final AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);

        appBarLayout.addOnOffsetChangedListener(this);

        ivCoverImage = rootView.findViewById(R.id.iv_poi_cover_image);
        // Starts with a transparent drawable so no image shows until setImage supplies a bitmap;
        // the category placeholder icon behind it is set in onResume.
        ivCoverImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));

        ivCoverImagePlaceholder = rootView.findViewById(R.id.iv_poi_cover_image_placeholder);

        tvName = rootView.findViewById(R.id.tv_poi_name);
        tvCategory = rootView.findViewById(R.id.tv_poi_category);
        tvLocation = rootView.findViewById(R.id.tv_poi_location);
        btnShowOnMap = rootView.findViewById(R.id.btn_show_on_map);
        // Only the map button gets its listener here; the availability button is wired in onResume
        // once a place is known.
        btnShowOnMap.setOnClickListener(this);

        tvCheckAvailability = rootView.findViewById(R.id.btn_check_availability);

        llInformation = rootView.findViewById(R.id.ll_poi_information_view);
        vSeparatorInfo = rootView.findViewById(R.id.view_separator_info);

        llHoursView = rootView.findViewById(R.id.ll_poi_hours_view);
        llHours = rootView.findViewById(R.id.ll_poi_opening_hours);
        vSeparatorHours = rootView.findViewById(R.id.view_separator_hours);

        llFeaturesView = rootView.findViewById(R.id.ll_poi_features_view);
        llFeatures = rootView.findViewById(R.id.ll_poi_features);
        vSeparatorFeatures = rootView.findViewById(R.id.view_separator_features);
        ivFoursquareLogo = rootView.findViewById(R.id.iv_poi_foursquare_logo);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        final FragmentActivity activity = getLifecycleActivity();

        // The place is fetched again on every resume, so a place the activity changed while paused
        // is picked up.
        if (activity instanceof PoiDetailActivity) {
            final PoiDetailActivity poiDetailActivity = (PoiDetailActivity) activity;
            place = poiDetailActivity.getPlace();
        }

        if (place != null) {
            tvCheckAvailability.setOnClickListener(this);
            // The booking button shows only when the place offers booking and the HIDE_BOOKING_COM
            // user property is not set.
            boolean hasBooking = place.hasBooking() && !UserPropertyManager.getInstance().has("HIDE_BOOKING_COM");
            tvCheckAvailability.setVisibility(hasBooking ? View.VISIBLE : View.GONE);

            // data source 3 is Foursquare
            boolean hasFoursquare = place.checkDataSourceMap(3);
            ivFoursquareLogo.setVisibility(hasFoursquare ? View.VISIBLE : View.GONE);

            // Visible by default; a guide app hides it only when its bundled map is found and does
            // not cover the place's location, so a map that cannot be found leaves the button
            // shown.
            btnShowOnMap.setVisibility(View.VISIBLE);
            if (ElbedorBuildConfig.isGuideApp()) {
                final AvailableMap availableMap = MapManager.getInstance().getAvailableMap(ElbedorBuildConfig.getGuideBundledMapId());
                if (availableMap != null) {
                    if (!availableMap.covers(place.getLocation())) {
                        btnShowOnMap.setVisibility(View.GONE);
                    }
                }
            }

            final String name = place.getLocalizedName();
            tvName.setText(name);
            tvCategory.setText(place.getDisplayCategoryName());
            tvLocation.setText(place.getLocalizedLocationDescription());

            // The placeholder icon comes from the primary category, which is used here without a
            // null check.
            ivCoverImagePlaceholder.setImageResource(place.getPrimaryCategory().getCategoryHeaderIconDrawableResourceId());

            // The title and the four sections need the activity for context and resources, while
            // the header texts above are set either way.
            if (activity != null) {
                activity.setTitle(name);
                setImage(activity);
                setInfo(activity);
                setOpeningHours(activity);
                setFeatures(activity);
            }
        }
    }

    /**
     * Only a PoiDetailActivity host supplies an image URL; an empty URL leaves the transparent
     * drawable in place.
     */
    private void setImage(final Activity activity) {
        if (activity instanceof PoiDetailActivity) {
            final PoiDetailActivity poiDetailActivity = (PoiDetailActivity) activity;

            String imageUrl = poiDetailActivity.getImage();

            if (StringHelper.isNotEmpty(imageUrl)) {
                // Volley's get returns at once with any cached bitmap, possibly null, and that
                // bitmap is set immediately; the listener later sets the downloaded bitmap when it
                // arrives.
                ivCoverImage.setImageBitmap(ElbedorImageLoader.getInstance().get(imageUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
                        // The listener can be called before a bitmap exists, so only a non-null
                        // bitmap replaces the current image.
                        if (response.getBitmap() != null) {
                            ivCoverImage.setImageBitmap(response.getBitmap());
                        }
                    }

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        Logger.e("PoiImagePagerAdapter.instantiateItem", error);
                    }
                }).getBitmap());
            }
        }
    }

    /**
     * Rebuilds the information section on every call, adding rows in a fixed order: address, price
     * label, star rating, price level with wifi, phone, website, then the two social links.
     */
    private void setInfo(final Activity activity) {
        // Clearing first keeps repeated onResume calls from stacking duplicate rows.
        llInformation.removeAllViews();

        // Stays hidden unless the check at the end finds at least one row.
        llInformation.setVisibility(View.GONE);
        vSeparatorInfo.setVisibility(View.GONE);

        String address = place.getDisplayableAddress();
        if (StringHelper.isNotEmpty(address)) {
            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_A, PoiInformationView.Mode.ADDRESS);
            poiInformationView.setDataA(address);
            llInformation.addView(poiInformationView);
        }

        String bookingPriceLabel = place.getBookingPriceLabel(activity);
        if (StringHelper.isNotEmpty(bookingPriceLabel)) {
            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_A, PoiInformationView.Mode.BOOKING_PRICE);
            poiInformationView.setDataA(bookingPriceLabel);
            llInformation.addView(poiInformationView);
        }

        Float bookingRating = place.getBookingRating();
        // A null, zero or negative rating is treated as absent.
        if (bookingRating != null && bookingRating > 0) {
            // The rating is truncated to an int and placed before the localized stars label, so
            // 4.5 becomes "4-" followed by that label.
            String text = String.format("%d-" + getString(R.string.poi_booking_stars), bookingRating.intValue());
            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_A, PoiInformationView.Mode.BOOKING_STARS);
            poiInformationView.setDataA(text);
            llInformation.addView(poiInformationView);
        }

        Integer priceLevel = place.getPriceLevel();
        Integer wifiInfo = place.getExtraWifiInfo();
        // One combined row appears when there is a positive price level or any wifi value; the
        // missing half is passed as an empty string.
        if ((priceLevel != null && priceLevel > 0) || wifiInfo != null) {
            String priceLevelStr = "";

            if (priceLevel != null && priceLevel > 0) {
                String currencyCode = UnitHelper.getCurrencyCode(Locale.getDefault());
                String currencySymbol = UnitHelper.getCurrencySymbol(currencyCode);
                // A currency symbol longer than one character is replaced by the USD symbol before
                // it is repeated.
                if (currencySymbol.length() > 1) {
                    currencySymbol = UnitHelper.getUSDCurrencySymbol();
                }

                // Each level from 1 to 4 yields four symbols, the first priceLevel of them plain
                // and the rest inside a light grey font tag. With "$", level 2 gives "$$" followed
                // by a grey "$$"; a level above 4 leaves the string empty.
                if (priceLevel == 1) {
                    priceLevelStr = currencySymbol + "<font color=#EAEAEA>" + currencySymbol + currencySymbol + currencySymbol + "</font>";
                } else if (priceLevel == 2) {
                    priceLevelStr = currencySymbol + currencySymbol + "<font color=#EAEAEA>" + currencySymbol + currencySymbol + "</font>";
                } else if (priceLevel == 3) {
                    priceLevelStr = currencySymbol + currencySymbol + currencySymbol + "<font color=#EAEAEA>" + currencySymbol + "</font>";
                } else if (priceLevel == 4) {
                    priceLevelStr = currencySymbol + currencySymbol + currencySymbol + currencySymbol;
                }
            }

            String wifiInfoStr = "";
            if (wifiInfo != null) {
                // Zero means no wifi; any other value, including a negative one, counts as
                // available.
                if (wifiInfo == 0) {
                    wifiInfoStr = getString(R.string.poi_no_wifi_available);
                } else {
                    wifiInfoStr = getString(R.string.poi_wifi_available);
                }
            }

            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_B, PoiInformationView.Mode.PRICE_AND_WIFI);
            poiInformationView.setDataB(priceLevelStr, wifiInfoStr, true);
            llInformation.addView(poiInformationView);
        }

        String phone = place.getPhone();
        if (StringHelper.isNotEmpty(phone)) {
            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_A, PoiInformationView.Mode.PHONE);
            // The raw number is formatted using the place's country code.
            poiInformationView.setDataA(UnitHelper.formattedPhoneNumber(phone, place.getCountryCode()));
            llInformation.addView(poiInformationView);
        }

        String website = place.getWebsite();
        // The website uses an allowed-URL check rather than a non-empty test, so a URL that fails
        // it gets no row.
        if (StringHelper.isAllowedWebUrl(website)) {
            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_A, PoiInformationView.Mode.WEBSITE);
            poiInformationView.setDataA(website);
            llInformation.addView(poiInformationView);
        }

        String facebook = place.getFacebook();
        if (StringHelper.isNotEmpty(facebook)) {
            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_A, PoiInformationView.Mode.FACEBOOK);
            poiInformationView.setDataA(facebook);
            llInformation.addView(poiInformationView);
        }

        String twitter = place.getTwitter();
        if (StringHelper.isNotEmpty(twitter)) {
            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_A, PoiInformationView.Mode.TWITTER);
            poiInformationView.setDataA(twitter);
            llInformation.addView(poiInformationView);
        }

        // Hiding the first row's divider line keeps the section from starting with a line; the
        // section and its separator appear only when a row exists.
        if (llInformation.getChildCount() > 0) {
            View view = llInformation.getChildAt(0);
            View divider = view.findViewById(R.id.view_line);
            divider.setVisibility(View.GONE);

            llInformation.setVisibility(View.VISIBLE);
            vSeparatorInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows one row per weekday, but only when the place has opening-hours data that includes a
     * day list.
     */
    private void setOpeningHours(final Activity activity) {
        llHours.removeAllViews();
        vSeparatorHours.setVisibility(View.GONE);
        llHoursView.setVisibility(View.GONE);

        if (place.getComplexOpeningHours() == null) return;

        if (place.getComplexOpeningHours().getDays() != null) {
            OpeningHours hours = place.getComplexOpeningHours();
            // Pre-filled with seven nulls so that every weekday gets a row and days missing from
            // the data show as closed.
            List<OpeningHours.DayOfWeek> days = new ArrayList<>();
            for (int i = 0; i < NUMBER_OF_DAYS; i++) {
                days.add(null);
            }

            for (OpeningHours.DayOfWeek day : hours.getDays()) {
                // Day numbers are 1-based, so day 1 fills index 0 and day 7 fills index 6. A
                // number outside 1 to 7 throws IndexOutOfBoundsException, and for a repeated day
                // the last entry wins.
                days.set(day.getDay() - 1, day);
            }

            for (int i = 0; i < days.size(); i++) {
                PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_C);

                String openingHoursDay;
                if (days.get(i) != null) {
                    // A day that has an entry shows its formatted open periods; a day without one
                    // shows the closed label.
                    openingHoursDay = getFormattedTime(days.get(i).getOpen());
                } else {
                    openingHoursDay = getString(R.string.poi_closed);
                }
                // Index i is converted back to the 1-based day number for the label.
                poiInformationView.setDataC(
                        UnitHelper.formattedOpeningHoursDay(i + 1, MAX_SHOW_UP_OPENING_HOURS),
                        openingHoursDay);
                llHours.addView(poiInformationView);
            }
        }

        // Rows exist only when getDays was non-null, and then there are always seven; the first
        // divider is hidden just as in the information section.
        if (llHours.getChildCount() > 0) {
            View view = llHours.getChildAt(0);
            View divider = view.findViewById(R.id.view_line);
            divider.setVisibility(View.GONE);

            vSeparatorHours.setVisibility(View.VISIBLE);
            llHoursView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a yes/no row for each feature flag the place reports. A null flag means unknown and its
     * row is left out, while false shows as no.
     */
    private void setFeatures(final Activity activity){

        llFeatures.removeAllViews();
        vSeparatorFeatures.setVisibility(View.GONE);
        llFeaturesView.setVisibility(View.GONE);

        if (place.getTakesReservations() != null) {
            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_C);
            poiInformationView.setDataC(getString(R.string.takes_reservations),
                    getString(place.getTakesReservations() ? R.string.yes : R.string.no));
            llFeatures.addView(poiInformationView);
        }

        if (place.getTakesCreditCards() != null) {
            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_C);
            poiInformationView.setDataC(getString(R.string.takes_credit_cards),
                    getString(place.getTakesCreditCards() ? R.string.yes : R.string.no));
            llFeatures.addView(poiInformationView);
        }

        if (place.getHasOutdoorSeating() != null) {
            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_C);
            poiInformationView.setDataC(getString(R.string.has_outdoor_seating),
                    getString(place.getHasOutdoorSeating() ? R.string.yes : R.string.no));
            llFeatures.addView(poiInformationView);
        }

        if (place.getHasParking() != null) {
            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_C);
            poiInformationView.setDataC(getString(R.string.has_parking),
                    getString(place.getHasParking() ? R.string.yes : R.string.no));
            llFeatures.addView(poiInformationView);
        }

        if (place.getHasStreetParking() != null) {
            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_C);
            poiInformationView.setDataC(getString(R.string.has_street_parking),
                    getString(place.getHasStreetParking() ? R.string.yes : R.string.no));
            llFeatures.addView(poiInformationView);
        }

        if (place.getHasValetParking() != null) {
            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_C);
            poiInformationView.setDataC(getString(R.string.has_valet_parking),
                    getString(place.getHasValetParking() ? R.string.yes : R.string.no));
            llFeatures.addView(poiInformationView);
        }

        if (place.getHasWifi() != null) {
            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_C);
            poiInformationView.setDataC(getString(R.string.has_wifi),
                    getString(place.getHasWifi() ? R.string.yes : R.string.no));
            llFeatures.addView(poiInformationView);
        }

        if (place.getHasMusic() != null) {
            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_C);
            poiInformationView.setDataC(getString(R.string.has_music),
                    getString(place.getHasMusic() ? R.string.yes : R.string.no));
            llFeatures.addView(poiInformationView);
        }

        if (place.getHasCoatcheck() != null) {
            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_C);
            poiInformationView.setDataC(getString(R.string.has_coat_check),
                    getString(place.getHasCoatcheck() ? R.string.yes : R.string.no));
            llFeatures.addView(poiInformationView);
        }

        if (place.getHasRestroom() != null) {
            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_C);
            poiInformationView.setDataC(getString(R.string.has_restroom),
                    getString(place.getHasRestroom() ? R.string.yes : R.string.no));
            llFeatures.addView(poiInformationView);
        }

        if (place.getIsWheelchairAccessible() != null) {
            PoiInformationView poiInformationView = new PoiInformationView(activity, PoiInformationView.ViewType.VIEW_TYPE_C);
            poiInformationView.setDataC(getString(R.string.is_wheelchair_accessible),
                    getString(place.getIsWheelchairAccessible() ? R.string.yes : R.string.no));
            llFeatures.addView(poiInformationView);
        }

        // Same rule as the other sections: hide the first row's divider and show the section only
        // when it has rows.
        if (llFeatures.getChildCount() > 0) {
            View view = llFeatures.getChildAt(0);
            View divider = view.findViewById(R.id.view_line);
            divider.setVisibility(View.GONE);

            vSeparatorFeatures.setVisibility(View.VISIBLE);
            llFeaturesView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
    }

    /**
     * Tags a tracking event with booking and generic place attributes, then opens the booking page
     * with an ACTION_VIEW intent. The context is cast to PoiDetailActivity to read the screen
     * source, so it must be that activity.
     */
    private void onBookNowClicked(final Context context) {
        String url = null;
        if (place != null && place.hasBooking()) {
            Map<String, Object> attrs = new HashMap<>();
            attrs.putAll(TrackingHelper.getBookingWebAttrs(place, ((PoiDetailActivity)context).getScreenSource(), "banner_POI_detail_screen"));
            attrs.putAll(TrackingHelper.getGenericPlaceAttrs(context, place));
            TrackingManager.getInstance().tagEvent("Hotel_booking_web", attrs);

            // Built from the booking domain, then "hotel/" and the place's booking path, then
            // fixed query parameters.
            url = PoiFragment.getBookingDomain(context) + "hotel" + "/" + place.getBookingUrl() + "?aid=AFFILIATE_ID_PLACEHOLDER&label=Android_Phone";
        }

        // A place without booking leaves url null, and in that case only an error is logged.
        if (url != null) {
            Logger.d("PoiDetailFragment.book.onClick", "opening url:" + url);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            Logger.e("PoiDetailFragment.book.onClick", "url was null:" + place);
        }
    }

    private String getStringOfDay(final int day) {
        Calendar c = Calendar.getInstance();
        switch (day) {
            case 1:
                c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                break;
            case 2:
                c.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                break;
            case 3:
                c.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                break;
            case 4:
                c.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                break;
            case 5:
                c.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                break;
            case 6:
                c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                break;
            case 7:
                c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                break;
            default:
                c.set(Calendar.DAY_OF_WEEK, day);
                break;
        }
        return c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    /**
     * Joins at most the first two open periods of a day, one per line, as "from — to". The loop
     * stops at the first period that has a comment, so that period and any after it are dropped. A
     * 24-hour period adds the localized label instead, with no newline before it. For example,
     * three plain periods give "from1 — to1", a newline, then "from2 — to2".
     */
    private String getFormattedTime(final List<OpeningHours.OpeningHoursPerDay> threeDaysComplexOpeningHours) {
        StringBuilder tmp = new StringBuilder();

        for (int i = 0; i < threeDaysComplexOpeningHours.size() && i != 2
                && !StringHelper.isNotEmpty(threeDaysComplexOpeningHours.get(i).getComment()); i++) {
            if (threeDaysComplexOpeningHours.get(i).isTwentyFourHours()) {
                tmp.append(getString(R.string.open_twenty_four_hours));
            } else {
                if (i > 0) {
                    tmp.append("\n");
                }
                tmp.append(String.format(threeDaysComplexOpeningHours.get(i).getReadableHourFrom()));
                tmp.append(" \u2014 ");
                tmp.append(String.format(threeDaysComplexOpeningHours.get(i).getReadableHourTo()));
            }
        }

        return tmp.toString();
    }

    /**
     * Both buttons share this handler and are told apart by view id; nothing happens while the
     * fragment has no context.
     */
    @Override
    public void onClick(final View view) {
        final Context context = getContext();
        if (context != null) {
            if (view.getId() == R.id.btn_show_on_map) {
                startActivity(MapActivity.getFocusPoiIntent(context, place));
            } else if (view.getId() == R.id.btn_check_availability) {
                onBookNowClicked(context);
            }
        }
    }
}
