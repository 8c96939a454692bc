/*
 * Callback like CompletionHandler that also receives the integer userData given to the search.
 */
package com.fennovo.algolia.saas;

import javax.annotation.Nullable;

import org.json.JSONObject;

public interface CompletionHandlerIndexed {
    public abstract void requestCompleted(@Nullable JSONObject content, @Nullable AlgoliaException error, @Nullable int userData);
}
