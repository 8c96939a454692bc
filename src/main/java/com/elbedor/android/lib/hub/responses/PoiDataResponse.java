/*
 * Reply carrying a list of HubPlace items under pois, joined across pages by mergeWith.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubPlace;

import java.util.ArrayList;

public class PoiDataResponse extends ElbedorHubResponse {

    @Expose
    private ArrayList<HubPlace> pois;

    /**
     * Adds the other reply's pois to this list, or adopts that list when this one is null. A null
     * list or a different response type changes nothing.
     */
    @Override
    public void mergeWith(ElbedorHubResponse otherResponse) {
        if (otherResponse instanceof PoiDataResponse) {
            ArrayList<HubPlace> toMergeResponsePois = ((PoiDataResponse)otherResponse).pois;
            if (toMergeResponsePois != null) {
                if (this.pois != null) {
                    this.pois.addAll(toMergeResponsePois);
                } else {
                    this.pois = toMergeResponsePois;
                }
            }
        }
    }

    public ArrayList<HubPlace> getPois() {
        return pois;
    }

    @Override
    public String toString() {
        return "MessageContentResponse{" +
                "pois=" + pois +
                '}';
    }
}
