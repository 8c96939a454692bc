/*
 * Reply carrying a list of HubTip items under tips, merged across pages into one list.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubTip;

import java.util.ArrayList;

public class PoiExtraResponse extends ElbedorHubResponse {
    @Expose
    private ArrayList<HubTip> tips;

    /**
     * Appends the tips from another PoiExtraResponse, so 3 and 4 tips give 7. When this reply has
     * none, the other list is shared rather than copied.
     */
    @Override
    public void mergeWith(ElbedorHubResponse otherResponse) {
        if (otherResponse instanceof PoiExtraResponse) {
            ArrayList<HubTip> toMergeResponseTips = ((PoiExtraResponse)otherResponse).tips;
            if (toMergeResponseTips != null) {
                if (this.tips != null) {
                    this.tips.addAll(toMergeResponseTips);
                } else {
                    this.tips = toMergeResponseTips;
                }
            }
        }
    }

    public ArrayList<HubTip> getTips() {
        return tips;
    }

    @Override
    public String toString() {
        return "PoiExtraResponse{" +
                "tips=" + tips +
                '}';
    }
}
