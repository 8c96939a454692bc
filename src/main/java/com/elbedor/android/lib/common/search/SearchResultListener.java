/*
 * Callback pair for a search: either the result or the error, delivered on the UI thread.
 */
package com.elbedor.android.lib.common.search;

public interface SearchResultListener {
    void onResult(ElbedorSearchResult result);

    void onError(Exception error);
}
