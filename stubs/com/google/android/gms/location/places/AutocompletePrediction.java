// Stand-in for the legacy Google Places API (com.google.android.gms:play-services-places, GeoDataApi), which is not
// served. Plain: the Places client never connects and every address search finds nothing, at once.
package com.google.android.gms.location.places;

public interface AutocompletePrediction {

    String getPlaceId();
}
