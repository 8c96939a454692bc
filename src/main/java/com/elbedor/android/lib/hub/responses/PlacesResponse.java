/*
 * Timestamped reply carrying places under the JSON key pois, merged across pages by mergeWith.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.hub.entities.HubPlace;

import java.util.Collection;

public class PlacesResponse extends TimestampResponse {

    @Expose
    @SerializedName("pois")
    private Collection<HubPlace> places;

    /**
     * Appends the other page's places to this collection. If this side has none, it takes the
     * other collection itself, so later additions show up in both. The timestamp is not merged.
     */
    @Override
    public void mergeWith(ElbedorHubResponse otherResponse) {
        if (otherResponse instanceof PlacesResponse) {
            Collection<HubPlace> toMergeResponsePlaces = ((PlacesResponse)otherResponse).places;
            if (toMergeResponsePlaces != null) {
                if (this.places != null) {
                    places.addAll(toMergeResponsePlaces);
                } else {
                    this.places = toMergeResponsePlaces;
                }
            }
        }
    }

    public Collection<HubPlace> getPlaces() {
        return places;
    }
}
