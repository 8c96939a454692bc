/*
 * Reply holding a list of HubPlace items under the key pois; mergeWith joins its pages into one
 * list.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubPlace;

import java.util.List;

public class PoisSimilarResponse extends ElbedorHubResponse {
    @Expose
    private List<HubPlace> pois;

    /**
     * Appends the other reply's places in order. If this list is null, it takes the other list by
     * reference. Other response types and a null list are ignored.
     */
    @Override
    public void mergeWith(ElbedorHubResponse otherResponse) {
        if (otherResponse instanceof PoisSimilarResponse) {
            List<HubPlace> toMergeResponseTips = ((PoisSimilarResponse)otherResponse).pois;
            if (toMergeResponseTips != null) {
                if (this.pois != null) {
                    this.pois.addAll(toMergeResponseTips);
                } else {
                    this.pois = toMergeResponseTips;
                }
            }
        }
    }

    public List<HubPlace> getPois() {
        return pois;
    }

    @Override
    public String toString() {
        return "PoisSimilarResponse{" +
                "pois=" + pois +
                '}';
    }
}
