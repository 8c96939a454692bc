/*
 * Callback that receives a request's JSON result or an AlgoliaException, either possibly null.
 */
package com.fennovo.algolia.saas;

import javax.annotation.Nullable;

import org.json.JSONObject;

public interface CompletionHandler {
    public abstract void requestCompleted(@Nullable JSONObject content, @Nullable AlgoliaException error);
}
