/*
 * Reply carrying a single url. It extends the base class directly but, like the non-pageable
 * replies, merges nothing.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

public class ShareListResponse extends ElbedorHubResponse{

    @Expose
    private String url;

    public String getUrl() {
        return url;
    }

    @Override
    public void mergeWith(ElbedorHubResponse otherResponse) {
        // NOP, no mergable data inside.
    }

}
