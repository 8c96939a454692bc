/*
 * Adds no state of its own to SearchResultException. Each of its four constructors forwards the
 * search result, and an optional message and cause, unchanged to the parent, so callers can catch
 * this case separately from the base type.
 */
package com.elbedor.android.lib.common.search.exceptions;

import com.elbedor.android.lib.common.search.ElbedorSearchResult;

public class EmptySearchResultException extends SearchResultException
{
    public EmptySearchResultException(ElbedorSearchResult result)
    {
        super(result);
    }

    public EmptySearchResultException(ElbedorSearchResult result, String detailMessage)
    {
        super(result, detailMessage);
    }

    public EmptySearchResultException(ElbedorSearchResult result, String detailMessage, Throwable throwable)
    {
        super(result, detailMessage, throwable);
    }

    public EmptySearchResultException(ElbedorSearchResult result, Throwable throwable)
    {
        super(result, throwable);
    }
}
