/*
 * Adds nothing to SearchResultException. Each of its four constructors hands the search result,
 * and an optional message and cause, unchanged to the parent, letting handlers tell this case
 * apart by its type.
 */
package com.elbedor.android.lib.common.search.exceptions;

import com.elbedor.android.lib.common.search.ElbedorSearchResult;

public class NoOfflineMapException extends SearchResultException
{
    public NoOfflineMapException(ElbedorSearchResult result)
    {
        super(result);
    }

    public NoOfflineMapException(ElbedorSearchResult result, String detailMessage)
    {
        super(result, detailMessage);
    }

    public NoOfflineMapException(ElbedorSearchResult result, String detailMessage, Throwable throwable)
    {
        super(result, detailMessage, throwable);
    }

    public NoOfflineMapException(ElbedorSearchResult result, Throwable throwable)
    {
        super(result, throwable);
    }
}
