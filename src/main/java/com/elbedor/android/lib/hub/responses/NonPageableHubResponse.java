/*
 * Base for replies whose mergeWith does nothing, so merging another response leaves them
 * unchanged.
 */
package com.elbedor.android.lib.hub.responses;

public class NonPageableHubResponse extends ElbedorHubResponse {

    @Override
    public void mergeWith(ElbedorHubResponse otherResponse) { }
}
