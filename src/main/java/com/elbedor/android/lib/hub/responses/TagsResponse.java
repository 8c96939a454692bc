/*
 * Timestamped reply carrying a list of tags, with pages joined by mergeWith.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubTag;

import java.util.ArrayList;

public class TagsResponse extends TimestampResponse {

    @Expose
    private ArrayList<HubTag> tags;

    /**
     * Adds the other reply's tags after this one's, or adopts that list if this reply has none. A
     * different response type or null tags leave this response unchanged.
     */
    @Override
    public void mergeWith(ElbedorHubResponse otherResponse) {
        if (otherResponse instanceof TagsResponse) {
            ArrayList<HubTag> toMergeResponseHubTag = ((TagsResponse)otherResponse).tags;
            if (toMergeResponseHubTag != null) {
                if (this.tags != null) {
                    this.tags.addAll(toMergeResponseHubTag);
                } else {
                    this.tags = toMergeResponseHubTag;
                }
            }
        }
    }

    public ArrayList<HubTag> getTags() {
        return tags;
    }

    @Override
    public String toString() {
        return "TagsResponse{" +
                "tags=" + tags +
                '}';
    }
}
