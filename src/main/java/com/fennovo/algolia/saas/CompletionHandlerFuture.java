/*
 * Lets a search be awaited as a JSONCallbackFuture: requestCompleted forwards content and error
 * unchanged to call.
 */
package com.fennovo.algolia.saas;

import com.fennovo.mtk.JSONCallbackFuture;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class CompletionHandlerFuture extends JSONCallbackFuture implements CompletionHandler {
    @Override
    public void requestCompleted(@Nullable JSONObject content, @Nullable AlgoliaException error) {
        call(content, error);
    }
}
