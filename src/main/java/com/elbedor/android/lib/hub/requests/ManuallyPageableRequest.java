/*
 * Requests that the caller pages; setters return the request so calls can be chained.
 */
package com.elbedor.android.lib.hub.requests;

public interface ManuallyPageableRequest<T extends ElbedorHubRequest> {

    T getNextPageRequest();

    T setOffset(Integer offset);
    T setLimit(Integer limit);
}
