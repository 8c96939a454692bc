/*
 * Timestamped reply carrying list places under the JSON key listMapobjs; mergeWith joins paged
 * replies into one collection.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.hub.entities.HubListPlace;

import java.util.Collection;

public class ListPlacesResponse extends TimestampResponse {

    @Expose
    @SerializedName("listMapobjs")
    private Collection<HubListPlace> listPlaces;

    /**
     * Appends the other page's places in place. When this side has none, it adopts the other
     * collection object itself, so both responses then share it. A different response type or a
     * null list leaves this response unchanged.
     */
    @Override
    public void mergeWith(ElbedorHubResponse otherResponse) {
        if (otherResponse instanceof ListPlacesResponse) {
            Collection<HubListPlace> toMergeResponseListPlaces = ((ListPlacesResponse) otherResponse).listPlaces;
            if (toMergeResponseListPlaces != null) {
                if (this.listPlaces != null) {
                    listPlaces.addAll(toMergeResponseListPlaces);
                } else {
                    this.listPlaces = toMergeResponseListPlaces;
                }
            }
        }
    }

    public Collection<HubListPlace> getListPlaces() {
        return listPlaces;
    }
}
