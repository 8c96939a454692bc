package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.tracking.ScreenSource;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.db.ViatorLocationSingleton;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.tour.entities.Tour;
import com.elbedor.android.lib.tour.entities.viator.ViatorLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ToursHelper {

    public static final int GYG_MAX_ACTIVITIES_COUNT = 2;

    public enum TourClickType implements ScreenSource {
        WEB("web", "ct_w"),
        DEEP_LINK("app", "ct_a"),
        ;
        private final String nameForTracking;
        private final String nameForToursCampaign;

        TourClickType(String nameForTracking, String nameForToursCampaign) {
            this.nameForTracking = nameForTracking;
            this.nameForToursCampaign = nameForToursCampaign;
        }

        @Override
        public String getNameForTracking() {
            return nameForTracking;
        }

        @Override
        public String getNameForToursCampaign() {
            return nameForToursCampaign;
        }
    }

    public enum GygType {
        GYG_TYPE_LOCATION, GYG_TYPE_TOUR
    }

    /**
     * Detects the GYG id type by its prefix, ids without a known prefix give null
     * @param gygId GYG id
     * @return GygType enum
     */
    public static GygType detectGygIdType(String gygId) {
        if (gygId.startsWith("l")) {
            // Location
            return GygType.GYG_TYPE_LOCATION;
        } else if (gygId.startsWith("t")) {
            // Tour
            return GygType.GYG_TYPE_TOUR;
        } else {
            return null;
        }
    }

    private static String getLocalizedGygDomain() {
        String locale = DeviceHelper.getCurrentLanguage().getLocale().toString();
        switch (locale) {
            case "de_AT":
                return "www.getyourguide.at";
            case "de_CH":
                return "www.getyourguide.ch";
            case "de_DE":
                return "www.getyourguide.de";
            case "en_GB":
                return "www.getyourguide.co.uk";
            case "es_ES":
                return "www.getyourguide.es";
            case "fr_FR":
                return "www.getyourguide.fr";
            case "it_IT":
                return "www.getyourguide.it";
            case "nl_NL":
                return "www.getyourguide.nl";
            default:
                return "www.getyourguide.com";
        }
    }

    private static String buildCampaignParameter(ScreenSource attachedScreen, ScreenSource bookingSource, TourClickType clickType, Place place) {
        StringBuilder sb = new StringBuilder();
        // App id and version code
        sb.append(ElbedorBuildConfig.getApplicationId().replaceAll("com.elbedor.android.", ""));
        sb.append("-").append(ElbedorBuildConfig.getVersionCode());
        // Attached screen source
        if (attachedScreen != null) {
            sb.append("-").append(attachedScreen.getNameForToursCampaign());
        }
        // Booking source
        if (bookingSource != null) {
            sb.append("-").append(bookingSource.getNameForToursCampaign());
        }
        // Poi unique ID
        if (place != null && place.getUniqueId() != null) {
            sb.append("-").append("uniq").append(place.getUniqueId());
        }
        // Click type
        if (clickType != null) {
            sb.append("-").append(clickType.getNameForToursCampaign());
        }

        return sb.toString();
    }

    public static Uri buildGygWebUriForGygId(String gygId, ScreenSource attachedToScreen, ScreenSource bookedFromScreen, TourClickType clickType, Place place) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority(getLocalizedGygDomain()).appendPath("-" + gygId)
                .appendQueryParameter("partner_id", "YOUR_GYG_PARTNER_ID")
                .appendQueryParameter("cmp", buildCampaignParameter(attachedToScreen, bookedFromScreen, clickType, place));
        return builder.build();
    }

    public static Uri buildGygDeeplinkUriForGygId(String gygId, ScreenSource attachedToScreen, ScreenSource bookedFromScreen, TourClickType clickType, Place place) {
        GygType gygType = ToursHelper.detectGygIdType(gygId);

        if (gygType == GygType.GYG_TYPE_LOCATION) {
            String gygLocationId = gygId.substring(1);
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("gyg").authority("search").appendQueryParameter("location", gygLocationId)
                    .appendQueryParameter("partner_id", "YOUR_GYG_PARTNER_ID")
                    .appendQueryParameter("cmp", buildCampaignParameter(attachedToScreen, bookedFromScreen, clickType, place));
            return builder.build();
        } else {
            String gygTourId;
            if (gygType == GygType.GYG_TYPE_TOUR) {
                // Handle prefixed id type
                gygTourId = gygId.substring(1);
            } else {
                // Handle unprefixed id type
                gygTourId = gygId;
            }
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("gyg").authority("tours").appendPath(gygTourId)
                    .appendQueryParameter("partner_id", "YOUR_GYG_PARTNER_ID")
                    .appendQueryParameter("cmp", buildCampaignParameter(attachedToScreen, bookedFromScreen, clickType, place));
            return builder.build();
        }
    }

    public static void trackTourOpen(Context context, Tour tour, ScreenSource attachedToScreen, ScreenSource bookedFromScreen) {
        trackTourOpen(context, tour, attachedToScreen, bookedFromScreen, null, null);
    }

    public static void trackTourOpen(Context context, Tour tour, ScreenSource attachedToScreen, ScreenSource bookedFromScreen, TourClickType clickType) {
        trackTourOpen(context, tour, attachedToScreen, bookedFromScreen, clickType, null);
    }

    public static void trackTourOpen(Context context, Tour tour, ScreenSource attachedToScreen, ScreenSource bookedFromScreen, Place place) {
        trackTourOpen(context, tour, attachedToScreen, bookedFromScreen, null, place);
    }

    public static void trackTourOpen(Context context, Tour tour, ScreenSource attachedToScreen, ScreenSource bookedFromScreen, TourClickType clickType, Place place) {
        trackTourOpen(getTourTrackingAttributes(context, tour, attachedToScreen, bookedFromScreen, clickType, place));
    }

    public static void trackTourOpen(final Map<String, Object> attributes) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                TrackingManager.getInstance().tagEvent("Tour_opened", attributes);
            }
        });
    }

    public static Map<String, Object> getTourTrackingAttributes(Context context, Tour tour, ScreenSource attachedToScreen, ScreenSource bookedFromScreen, TourClickType clickType, Place place) {
        Map<String, Object> attributes = new HashMap<>();

        if (place != null) {
            attributes.putAll(TrackingHelper.getGenericPlaceAttrs(context, place));
        }

        // Booking source screen
        attributes.put("booking_channel", attachedToScreen.getNameForTracking());

        // Booking attached screen
        attributes.put("booking_screen", bookedFromScreen.getNameForTracking());

        // Click type (app or web)
        attributes.put("click_type", clickType != null ? clickType.getNameForTracking() : null);

        // Tour provider
        attributes.put("partner", tour.getProviderName());

        return attributes;
    }

    public static Uri buildViatorAppInstallUrl(String campaign) {
        String advertiserId = "YOUR_APSALAR_ST";
        String publisherId = "YOUR_APSALAR_HASH";
        ElbedorHub elbedorHub = ElbedorHub.getInstance();

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http").authority("ad.apsalar.com").appendEncodedPath("api/v1/ad")
                .appendQueryParameter("re", "0")
                .appendQueryParameter("st", advertiserId)
                .appendQueryParameter("h", publisherId)
                .appendQueryParameter("cl", elbedorHub != null ? String.valueOf(elbedorHub.peekUserId()) : "0")
                .appendQueryParameter("cr", campaign);
        return builder.build();
    }

    public static Uri buildGygAppInstallUrl(String campaign, ScreenSource attachedToScreen, ScreenSource bookedFromScreen, TourClickType clickType, Place place) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority("app.adjust.com").appendPath("YOUR_ADJUST_TRACKER")
                .appendQueryParameter("campaign", campaign)
                .appendQueryParameter("adgroup", buildCampaignParameter(attachedToScreen, bookedFromScreen, clickType, place))
                .appendQueryParameter("creative", DeviceHelper.getCurrentLanguage().getUiLang());
        return builder.build();
    }

    public static ViatorLocation getViatorLocationForBox(BoundingBox bbox) {
        List<ViatorLocation> locations = ViatorLocationSingleton.getInstance().query(
                "? <= latitude and ? >= latitude and ? <= longitude and ? >= longitude",
                new String[] {
                        String.valueOf(bbox.getSW().getLatitude()),
                        String.valueOf(bbox.getNE().getLatitude()),
                        String.valueOf(bbox.getSW().getLongitude()),
                        String.valueOf(bbox.getNE().getLongitude()),
                },
                null, null, null);

        // Box center (to be used at multiple levels below)
        final GeoPoint bboxCenter = bbox.getCenter();
        // If no location is within box then search for a country or region within a radius of 200 km around
        if (locations == null || locations.isEmpty()) {
            List<ViatorLocation> tempList = ViatorLocationSingleton.getInstance().query(
                    "destinationType in (?,?)",
                    new String[] {
                            String.valueOf(ViatorLocation.Type.COUNTRY.ordinal()),
                            String.valueOf(ViatorLocation.Type.REGION.ordinal())
                    }, null, null, null);


            locations = ViatorLocationSingleton.filter(tempList, new ViatorLocationSingleton.Filter() {
                @Override
                public boolean accept(ViatorLocation v) {
                    GeoPoint loc = v != null ? v.getLocation() : null;
                    return loc != null && loc.distanceToMeters(bboxCenter) < 200000;
                }
            });
        }

        if (locations == null || locations.isEmpty()) {
            return null;
        } else if (locations.size() == 1) {
            return locations.iterator().next();
        } else {
            Set<Integer> parentIds = new HashSet<>();
            for (ViatorLocation location1 : locations) {
                parentIds.add(location1.getDestinationId());
            }
            List<ViatorLocation> filteredList = new ArrayList<>(locations.size());
            im:
            for (ViatorLocation location : locations) {
                for (Integer parentId : parentIds) {
                    if (location.hasParentId(parentId)) {
                        parentIds.remove(location.getDestinationId());
                        continue im;
                    }
                }
                filteredList.add(location);
            }
            // Filter again (if we had just one parent id we have now location with the smallest bbox)
            if (filteredList.size() == 1) {
                return filteredList.iterator().next();
            }

            // Not found previous search with location BBOX, try to match country or region again based on parent count
            Map<ViatorLocation, Integer> parentCount = new HashMap<>(filteredList.size());
            for (ViatorLocation location : filteredList) {
                if (location.getDestinationType() == ViatorLocation.Type.CITY) {
                    ViatorLocation parent = location.getParent();
                    if (parent != null) {
                        Integer count = parentCount.get(parent);
                        parentCount.put(parent, (count != null ? count : 0) + 1);
                    }
                }
            }
            List<ViatorLocation> parentFilteredList = new ArrayList<>();
            for (Map.Entry<ViatorLocation, Integer> entry : parentCount.entrySet()) {
                if (entry.getKey() != null && FrameworkHelper.makeNotNull(entry.getValue(), 0) >= 3) {
                    parentFilteredList.add(entry.getKey());
                }
            }
            if (!parentFilteredList.isEmpty()) {
                filteredList = parentFilteredList;
            }

            // Return now just if we got only one location
            if (filteredList.size() == 1) {
                return filteredList.iterator().next();
            }

            // Otherwise find the closest location
            // Cache distance from bbox center
            final SparseArray<Double> distanceFromBboxCenterMap = new SparseArray<>(filteredList.size());
            for (ViatorLocation location : filteredList) {
                Double distance = location.getLocation().distanceToMeters(bboxCenter);
                distanceFromBboxCenterMap.put(location.getDestinationId(), distance);
            }
            // We will sort list by distance from box center
            Collections.sort(filteredList, new Comparator<ViatorLocation>() {
                @Override
                public int compare(ViatorLocation lhs, ViatorLocation rhs) {
                    if (lhs.getDestinationType() == ViatorLocation.Type.CITY &&
                            rhs.getDestinationType() == ViatorLocation.Type.CITY &&
                            FrameworkHelper.makeNotNull(lhs.getParentId(), 0).equals(rhs.getParentId())) {
                        return FrameworkHelper.makeNotNull(lhs.getSortOrder(), 0).compareTo(FrameworkHelper.makeNotNull(rhs.getSortOrder(), 0));
                    } else {
                        return distanceFromBboxCenterMap.get(lhs.getDestinationId()).compareTo(distanceFromBboxCenterMap.get(rhs.getDestinationId()));
                    }
                }
            });

            return filteredList.iterator().next();
        }
    }
}
