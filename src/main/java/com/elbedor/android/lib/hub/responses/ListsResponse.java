/*
 * Timestamped reply carrying a collection of HubList items, joined across pages by mergeWith.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubList;

import java.util.Collection;

public class ListsResponse extends TimestampResponse {

    @Expose
    private Collection<HubList> lists;

    /**
     * Adds the other reply's lists to this one's. If this reply has none, it takes the other
     * collection by reference. Other response types are ignored.
     */
    @Override
    public void mergeWith(ElbedorHubResponse otherResponse) {
        if (otherResponse instanceof ListsResponse) {
            Collection<HubList> toMergeResponseHubLists = ((ListsResponse) otherResponse).lists;
            if (toMergeResponseHubLists != null) {
                if (this.lists != null) {
                    this.lists.addAll(toMergeResponseHubLists);
                } else {
                    this.lists = toMergeResponseHubLists;
                }
            }
        }
    }

    public Collection<HubList> getLists() {
        return lists;
    }
}
