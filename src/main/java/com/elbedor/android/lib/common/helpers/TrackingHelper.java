package com.elbedor.android.lib.common.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.activities.PoiActivity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TrackingHelper {
    public static Map<String, Object> getAllCategoryParentsAttrs(Place place){
        Map<String, Object> poiAttributes = new HashMap<>();
        Category currentCategory = place.getPrimaryCategory();
        int level = place.getPrimaryCategory().getLevel();
        String catLocal1 = "empty";
        String catLocal2 = "empty";
        String catLocal3 = "empty";
        String catLocal4 = "empty";

        while (level > 0){
            switch (level){
                case 4:
                    catLocal4 = currentCategory.getLocalizedName();
                    currentCategory = currentCategory.getParentCategory();
                    break;
                case 3:
                    catLocal3 = currentCategory.getLocalizedName();
                    currentCategory = currentCategory.getParentCategory();
                    break;
                case 2:
                    catLocal2 = currentCategory.getLocalizedName();
                    currentCategory = currentCategory.getParentCategory();
                    break;
                case 1:
                    catLocal1 = currentCategory.getLocalizedName();
                    break;
            }
            level--;
        }

        poiAttributes.put("object_category_1", catLocal1);
        poiAttributes.put("object_category_2", catLocal2);
        poiAttributes.put("object_category_3", catLocal3);
        poiAttributes.put("object_category_4", catLocal4);

        return poiAttributes;
    }

    private static Map<String, Object> getDataSourceMapAttrs(Place currentPlace){
        Map<String, Object> poiAttributes = new HashMap<>();
        poiAttributes.put("is_foursquare", currentPlace.checkDataSourceMap(3) ? "YES" : "NO");
        poiAttributes.put("is_osm", currentPlace.checkDataSourceMap(0) ? "YES" : "NO");
        return poiAttributes;
    }

    public static Map<String, Object> getBookingWebAttrs(Place currentPlace, PoiActivity.ScreenSource bookingScreenSource, String clickType){
        Map<String, Object> poiAttributes = new HashMap<>();
        poiAttributes.put("user_rating", TrackingManager.formatWithPattern(currentPlace.getBookingReviewsScore(), "0.#"));
        poiAttributes.put("price_from", TrackingManager.formatWithPattern(currentPlace.getBookingPriceMin(), "0.#"));
        poiAttributes.put("price_to", TrackingManager.formatWithPattern(currentPlace.getBookingPriceMax(), "0.#"));
        poiAttributes.put("booking_channel", bookingScreenSource.getNameForTracking());
        poiAttributes.put("click_type", clickType);
        return poiAttributes;
    }

    public static String getGlobalSaveCountString(ContentResolver cr){
        int numSaves = PlaceFactory.queryGlobalSaveCount(cr);
        numSaves = Math.max(numSaves, 0);
        String numSavesString;
        if(numSaves <= 10) {
            numSavesString = Integer.toString(numSaves);
        } else {
            if(numSaves <= 50) {
                int a = (numSaves - 1)/5;
                numSavesString = String.format(Locale.US, "%d-%d", a * 5 + 1, a * 5 + 5);
            } else {
                if(numSaves <= 100) {
                    int a = (numSaves - 1)/10;
                    numSavesString = String.format(Locale.US, "%d-%d", a * 10 + 1, a * 10 + 10);
                } else {
                    if(numSaves <= 200) {
                        numSavesString = "101-200";
                    } else {
                        numSavesString = "more than 200";
                    }
                }
            }
        }

        return numSavesString;
    }

    public static Map<String, Object> getGenericPlaceAttrs(Context context, Place currentPlace){
        Map<String, Object> poiAttributes = new HashMap<>();

        Double distance = null;
        String placeType = currentPlace.isPrivate() ? "user_pin" : "poi_pin";
        Object legalId = currentPlace.isPublic() ? currentPlace.getUniqueId() : "private";

        //get distance
        LocationEngine instanceLE = LocationEngine.getInstance(context);
        if (instanceLE != null) {
            Location curLoc = instanceLE.getRecentLocation(Const.POI_DISTANCE_MAX_LOCATION_AGE_MS);
            distance = currentPlace.getDistance(curLoc);
        }

        //get all categories on specified levels
        poiAttributes.put("unique_id", legalId);
        poiAttributes.putAll(getAllCategoryParentsAttrs(currentPlace));
        poiAttributes.put("has_booking", currentPlace.hasBooking() ? "YES" : "NO");
        poiAttributes.put("type", placeType);
        poiAttributes.put("num_saves", getGlobalSaveCountString(context.getContentResolver()));
        poiAttributes.putAll(getDataSourceMapAttrs(currentPlace));

        if (distance != null) {
            poiAttributes.put("distance_from_user", distance);
        }

        poiAttributes.put("has_GYG", currentPlace.getGygIds() != null && currentPlace.getGygIds().size() > 0 ? "YES" : "NO");

        poiAttributes.put("score", TrackingManager.formatWithPattern(currentPlace.getUserVisibleScore(), "0.#"));

        return poiAttributes;
    }

    public static void trackLocation(Location location) {
        String languageTag = Locale.getDefault().toLanguageTag();

        String network = null;
        String bssid = null;
        CityMaps2GoApplication application = CityMaps2GoApplication.get();
        if (application != null) {
            NetworkInfo networkInfo = DeviceHelper.getNetworkInfo(application);
            String networkType = DeviceHelper.isWifi(networkInfo) ? "WIFI" : DeviceHelper.isCellular(networkInfo) ? "Cellular" : DeviceHelper.isOnline(networkInfo) ? "Connected_Unknown" : "None";
            String bssidCurrentActiveWifiNetwork;
            if (DeviceHelper.isWifi(networkInfo)) {
                WifiManager wifiManager = (WifiManager) application.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null && StringHelper.isNotEmpty(wifiInfo.getBSSID())) {
                        bssidCurrentActiveWifiNetwork = wifiInfo.getBSSID();
                    } else {
                        bssidCurrentActiveWifiNetwork = null;
                    }
                } else {
                    bssidCurrentActiveWifiNetwork = null;
                }
            } else {
                bssidCurrentActiveWifiNetwork = null;
            }

            network = networkType;
            bssid = bssidCurrentActiveWifiNetwork;
        }

        String foreground = application == null || application.getAppUsageActivityCount() == 0 ? "fg" : "bg";

        TrackingManager.getInstance().tagEventWithTarget(TrackingManager.FLAG_SINK_HUB, "HUB_USER_USAGE_EVENT_LOCATION",
                "HUB_USER_USAGE_EVENT_ATTR_TIME", location.getTime(),
                "HUB_USER_USAGE_EVENT_ATTR_LAT", location.getLatitude(),
                "HUB_USER_USAGE_EVENT_ATTR_LON", location.getLongitude(),
                "is_android_app_installation", "true",
                "user_id", String.valueOf(ElbedorHub.getInstance(application).peekUserId()),
                "location_accuracy", location.getAccuracy(),
                "locale", languageTag,
                "speed", location.getSpeed(),
                "course", location.getBearing(),
                "observation_method", location.getProvider(),
                "app_state", foreground,
                "connectivity", network,
                "altitude", location.getAltitude(),
                "bssid", bssid
                );
    }

    public static void trackUnsave(final ContentResolver cr, final Place place, final HubList list, final String deleteChannel) {
        final TrackingManager trackingManager = TrackingManager.getInstance();

        trackingManager.defer(new Runnable() {
            @Override
            public void run() {
                int onListsCount = place.getLists(cr).size();
                trackingManager.tagEvent("Save_deleted", list.getTrackingParams(), new Object[] {
                        "num_lists_save_was_in", onListsCount + 1,
                        "num_lists_save_is_in", onListsCount,
                        "delete_channel", deleteChannel,
                        "has_note", StringHelper.isNotEmpty(place.getUserNote()) ? "YES" : "NO" });
            }
        });
    }

    public static void trackUnsave(ContentResolver cr, Collection<Place> places, HubList list, String deleteChannel) {
        if (places.size() == 1) {
            // Tracking tailored just for one place - we track a bit more info
            trackUnsave(cr, places.iterator().next(), list, deleteChannel);
        } else {
            // Tracking tailored just for more than one place - we track a bit less info
            TrackingManager.getInstance().tagEvent("Save_deleted",
                    list.getTrackingParams(), new Object[] {
                    "delete_channel", deleteChannel,
                    "selection_size", places.size() });

        }
    }

    public static void trackUnsave(final ContentResolver cr, final Place place, final Collection<HubList> lists, final String deleteChannel) {
        final TrackingManager trackingManager = TrackingManager.getInstance();

        trackingManager.defer(new Runnable() {
            @Override
            public void run() {
                int onListsCount = place.getLists(cr).size();
                trackingManager.tagEvent("Save_deleted",
                        "num_lists_save_was_in", onListsCount + lists.size(),
                        "num_lists_save_is_in", onListsCount,
                        "delete_channel", deleteChannel,
                        "has_note", StringHelper.isNotEmpty(place.getUserNote()) ? "YES" : "NO" );
            }
        });
    }
}
