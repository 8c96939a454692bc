/*
 * Describes one page of place results from an offline or online search. It gives the query behind
 * the page, the page's position, the searched map id and the name language, and supplies a
 * callable for fetching the next page.
 */
package com.elbedor.android.lib.common.search;

import android.os.Parcelable;

import com.elbedor.android.lib.common.search.callables.SearchCallable;
import com.elbedor.android.lib.poi.entities.Place;

import java.util.List;

public interface ElbedorSearchResult extends Parcelable {

    ElbedorSearchQuery getSearchQuery();

    boolean isOfflineSearch();

    boolean isOnlineSearch();

    List<Place> getSearchResults();

    List<Place> restoreResults() throws Exception;

    int getPageIndex();

    boolean isFirstPage();

    boolean isLastPage();

    boolean isEmpty();

    ElbedorSearchQuery.SearchLanguage getPlaceNameLanguage();

    Integer getSearchedMapId();

    SearchCallable getNextSearchCallable();
}
