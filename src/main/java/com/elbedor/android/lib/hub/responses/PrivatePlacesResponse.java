/*
 * Timestamped reply carrying places read from the JSON key userPins, merged across pages by
 * mergeWith.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.hub.entities.HubPlace;

import java.util.Collection;

public class PrivatePlacesResponse extends TimestampResponse {

    @Expose
    @SerializedName("userPins")
    private Collection<HubPlace> privatePlaces;

    /**
     * Appends the other page's places. When this side has none, it adopts the other collection
     * itself. Only another PrivatePlacesResponse is merged, and the timestamp stays this
     * response's own.
     */
    @Override
    public void mergeWith(ElbedorHubResponse otherResponse) {
        if (otherResponse instanceof PrivatePlacesResponse) {
            Collection<HubPlace> toMergeResponsePrivatePlaces = ((PrivatePlacesResponse)otherResponse).privatePlaces;
            if (toMergeResponsePrivatePlaces != null) {
                if (this.privatePlaces != null) {
                    privatePlaces.addAll(toMergeResponsePrivatePlaces);
                } else {
                    this.privatePlaces = toMergeResponsePrivatePlaces;
                }
            }
        }
    }

    public Collection<HubPlace> getPrivatePlaces() {
        return privatePlaces;
    }
}
