/*
 * Unchecked exception that carries the ElbedorSearchResult it refers to, so a handler can read the
 * query or results through getResult. Its constructors mirror RuntimeException's message and cause
 * forms, each with the result added.
 */
package com.elbedor.android.lib.common.search.exceptions;

import com.elbedor.android.lib.common.search.ElbedorSearchResult;

public class SearchResultException extends RuntimeException {
    /**
     * Stored as given, so it is null if a caller passes null.
     */
    private ElbedorSearchResult result;

    /**
     * Has no message or cause, because only the implicit no-argument RuntimeException constructor
     * runs.
     */
    public SearchResultException(ElbedorSearchResult result) {

        this.result = result;
    }

    public SearchResultException(ElbedorSearchResult result, String detailMessage)
    {
        super(detailMessage);
        this.result = result;
    }

    public SearchResultException(ElbedorSearchResult result, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.result = result;
    }

    public SearchResultException(ElbedorSearchResult result, Throwable throwable) {
        super(throwable);
        this.result = result;
    }

    public ElbedorSearchResult getResult() {
        return result;
    }
}
