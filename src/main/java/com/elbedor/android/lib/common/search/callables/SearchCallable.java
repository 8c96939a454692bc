/*
 * Abstract base for a search task that is both the Callable that runs the search and the
 * ElbedorSearchResult it yields: subclasses fill results and isLastPage during call, and the same
 * object then answers the paging questions. Only the last-page flag and the query go into a
 * Parcel, so restoreResults reruns the search from page zero to rebuild the results.
 * doCategoryAutoDetection uses searchCategoryIndex to search an offline category index for the
 * query text. If the best hit matched the first query word, it returns a copy of the query
 * filtered to that category, with the category words removed. An optional cancellation token is
 * polled between steps.
 */
package com.elbedor.android.lib.common.search.callables;

import android.content.ContentResolver;
import android.os.Parcel;

import bolts.CancellationToken;

import com.algolia.search.Hit;
import com.algolia.search.Index;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.search.OfflineAlgoliaManager;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.common.search.offline.OfflineAlgoliaSearchFuture;
import com.elbedor.android.lib.db.OnlineCategorySingleton;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.offlinealgolia.CategoryIndexable;
import com.elbedor.android.lib.poi.online.OnlineCategory;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class SearchCallable implements Callable<ElbedorSearchResult>, ElbedorSearchResult {

    final static String TAG_PREFIX_CATEGORY_ID = "c:";

    /**
     * Left null until a subclass's call fills it; isEmpty treats null as empty.
     */
    List<Place> results;
    ElbedorSearchQuery query;

    boolean isLastPage;
    ContentResolver cr;

    /**
     * Null means the search can never be cancelled, which is the case after the Parcel
     * constructor.
     */
    private CancellationToken ct = null;

    static final int DESTINATION_SEARCH_PAGE_SIZE = 25;


    @Override
    public ElbedorSearchQuery getSearchQuery() {
        return query;
    }

    @Override
    public boolean isEmpty() {
        return results == null || results.isEmpty();
    }

    @Override
    public List<Place> getSearchResults() {
        return results;
    }

    @Override
    public boolean isFirstPage() {
        return getPageIndex() == 0;
    }

    @Override
    public boolean isLastPage() {
        return isLastPage;
    }

    @Override
    public final boolean isOfflineSearch() {
        return !isOnlineSearch();
    }

    /**
     * A query with no page offset counts as page 0, so it is also the first page.
     */
    @Override
    public int getPageIndex() {
        Integer offset = query.getPageOffset();
        return offset != null ? offset : 0;
    }

    public abstract int getPageSize();
    public abstract int getMaxPageSize();

    /**
     * Reads the fields in the order writeToParcel writes them: the flag as an int, then the query.
     * Results are not stored in the Parcel, so they stay null until restoreResults runs.
     */
    SearchCallable(Parcel in) {
        isLastPage = in.readInt() == 1;
        query = (ElbedorSearchQuery) ParcelHelper.readParcelableFromParcel(in, ElbedorSearchQuery.class.getClassLoader());
        cr = CityMaps2GoApplication.get().getContentResolver();
    }



    public SearchCallable(ElbedorSearchQuery query, ContentResolver cr, CancellationToken ct) {
        this.query = query;
        this.cr = cr;
        this.ct = ct;
    }


    public void setCancellationToken(CancellationToken ct) {
        this.ct = ct;
    }

    /**
     * The unchecked CancellationException unwinds every loop that calls this, including the
     * searchCategoryIndex wait loop.
     */
    void checkCancellation() {
        if (ct != null && ct.isCancellationRequested()) {
            throw new CancellationException();
        }
    }


    /**
     * Returns null when the query text is empty, nothing matches, the top hit did not match at
     * word 0, or its category is unknown. With exactMatch the whole text is searched without
     * prefixes; otherwise each whitespace-separated word is searched as a prefix, so "pizza
     * berlin" gives two lookups. The map value is only passed on to the index lookup.
     */
    ElbedorSearchQuery doCategoryAutoDetection(String localizedFeature, boolean exactMatch, Object map) throws ExecutionException {

        ElbedorSearchQuery outputQuery = null;
        String query = this.query.getFinalQueryString(localizedFeature);
        if (query != null && query.length() > 0) {
            List<Hit<CategoryIndexable>> hits = new ArrayList<Hit<CategoryIndexable>>();


            if (exactMatch) {
                hits.addAll(searchCategoryIndex(query, SearchQuery.StringQueryType.NO_PREFIX, map));
            } else {
                String[] splitQueryArray = query.split("\\s+");
                for (String queryWord : splitQueryArray) {
                    hits.addAll(searchCategoryIndex(queryWord, SearchQuery.StringQueryType.PREFIX_ON_ALL_WORDS, map));
                }
            }


            //get hit counts per category
            final Map<String, Integer> numHitsPerCategoryId = new HashMap<String, Integer>();
            // Counts hits per category id, skipping hits with no userData or no id; hits in
            // categories A, A, B give A=2 and B=1.
            for (Hit<CategoryIndexable> hit : hits) {
                if (hit.userData != null) {

                    String categoryId = hit.userData.getCategoryId();
                    if (categoryId != null) {
                        Integer value = numHitsPerCategoryId.get(categoryId);
                        if (value == null) {
                            value = 0;
                        }
                        value += 1;
                        numHitsPerCategoryId.put(categoryId, value);
                    }
                }
            }

            checkCancellation();

            // Hits are ordered by their category's hit count, highest first, then by more exact
            // words, then by the earliest first matched word. A hit with no category id counts as
            // 0, so it sorts after every counted category.
            Collections.sort(hits, new Comparator<Hit<CategoryIndexable>>() {
                @Override
                public int compare(Hit<CategoryIndexable> o1, Hit<CategoryIndexable> o2) {

                    //sort by the number of hits for this category
                    String categoryId1 = o1.userData != null ? o1.userData.getCategoryId() : null;
                    String categoryId2 = o2.userData != null ? o2.userData.getCategoryId() : null;

                    Integer nbCategoryHits1 = numHitsPerCategoryId.containsKey(categoryId1) ? numHitsPerCategoryId.get(categoryId1) : 0;
                    Integer nbCategoryHits2 = numHitsPerCategoryId.containsKey(categoryId2) ? numHitsPerCategoryId.get(categoryId2) : 0;
                    if (!nbCategoryHits1.equals(nbCategoryHits2)) {
                        //greater number of hits first...
                        return nbCategoryHits2.compareTo(nbCategoryHits1);
                    }

                    //sort by number of exact words...
                    if (o1.nbExactWords != o2.nbExactWords) {
                        return ((Integer) (o2.nbExactWords)).compareTo(o1.nbExactWords);
                    }

                    //sort by first matched word
                    return ((Integer) (o1.firstMatchedWord)).compareTo(o2.firstMatchedWord);
                }
            });
            checkCancellation();

            if (hits.size() > 0) {
                //check if the first Hit is a "direct" Hit...

                Hit<CategoryIndexable> firstHit = hits.get(0);
                // Only a category term matched at the very start of the query is taken as the
                // detected category.
                if (firstHit.firstMatchedWord == 0) { //detected at beginning

                    String categoryId = firstHit.userData.getCategoryId();
                    if (categoryId != null) {

                        OnlineCategory category = OnlineCategorySingleton.getInstance().getCategory(categoryId);
                        if (category != null) {
                            String detectedCategoryName = category.getLocalizedName();
                            // PRIMARY strength ignores case and accent differences, so the
                            // removals below match "cafe" against "Café".
                            Collator collator = Collator.getInstance(Locale.US);
                            collator.setStrength(Collator.PRIMARY);

                            //remove the detected category name query string..

                            //we should also remove all matched prefixes (like pl, m)
                            String overrideQuery = StringHelper.removeAllUsingCollator(query, detectedCategoryName, collator);

                            // Also strips the prefixes matched by every hit of the detected
                            // category, so partially typed category words drop out of the
                            // remaining text.
                            for (Hit<CategoryIndexable> hit : hits) {
                                checkCancellation();
                                String otherCategoryId = hit.userData.getCategoryId();
                                if (categoryId.equals(otherCategoryId)) {

                                    for (String matchedPrefix : hit.matchedPrefixes) {
                                        overrideQuery = StringHelper.removeAllUsingCollator(overrideQuery, matchedPrefix, collator);
                                    }
                                }
                            }


                            overrideQuery = overrideQuery.trim();
                            // Remaining text that is blank or a lone "&" becomes an empty override
                            // query.
                            if (overrideQuery.equals("&") || overrideQuery.isEmpty()) {
                                overrideQuery = "";
                            }
                            // The copy leaves this.query untouched; only the copy gets the
                            // override text and the category filter.
                            outputQuery = new ElbedorSearchQuery(this.query);

                            outputQuery.setOverrideSearchQuery(overrideQuery);
                            outputQuery.addCategoryIdsToInclude(categoryId);

                            checkCancellation();
                        }
                    }

                }
            }
        }
        return outputQuery;

    }

    /**
     * Words of 2 characters or fewer yield an empty list without searching. Otherwise pages of 20
     * are fetched from page 0 until a page returns fewer than 20 hits. Only hits with a distance
     * of 0 are kept. Throws ExecutionException when no category index exists for the current UI
     * language and map.
     */
    private List<Hit<CategoryIndexable>> searchCategoryIndex(String queryWord, SearchQuery.StringQueryType stringQueryType, Object map) throws ExecutionException {
        //search the index for this query word
        List<Hit<CategoryIndexable>> hits = new ArrayList<Hit<CategoryIndexable>>();
        if (queryWord.length() > 2) {
            SearchQuery query = (new SearchQuery())
                    .setQueryString(queryWord, stringQueryType)
                    .setPagination(0, 50)
                    .setMaxHitsToRetrieve(50);
            int page = 0;

            pages:
            while (true) {
                // Replaces the pagination set above on every pass. The size 20 must match the stop
                // test below.
                query.setPagination(page, 20);

                OfflineAlgoliaSearchFuture<CategoryIndexable> future = new OfflineAlgoliaSearchFuture<>();

                Index<CategoryIndexable> categoryIndexable = OfflineAlgoliaManager.getInstance().getCategoryIndex(DeviceHelper.getCurrentUILanguageConstant(),
                        map);

                if (categoryIndexable != null) {
                    categoryIndexable.asyncSearch(query, future);

                } else {
                    throw new ExecutionException(new IOException("Offline Category Search failed, no Index?!"));
                }

                SearchResult<CategoryIndexable> searchResult = null;
                // Waits in 250 ms slices, ignoring timeouts and interrupts and checking
                // cancellation between slices. Without cancellation it waits until the future
                // completes, and an ExecutionException from get propagates.
                while (true) {
                    try {
                        searchResult = future.get(250, TimeUnit.MILLISECONDS);
                        break;
                    } catch (InterruptedException | TimeoutException ignore) {
                        //continue
                    }
                    //try again but first check the cancellation token
                    checkCancellation();
                }
                if (searchResult != null && searchResult.hits != null) {
                    Iterator<Hit<CategoryIndexable>> iterator = searchResult.hits.iterator();

                    while (iterator.hasNext()) {
                        Hit<CategoryIndexable> hit = iterator.next();
                        checkCancellation();
                        // Because && binds tighter than ||, a hit passes when it is a NO_PREFIX
                        // search with any matched word, or when it has any matched prefix.
                        if (stringQueryType == SearchQuery.StringQueryType.NO_PREFIX && hit.matchedWords.size() > 0
                                || (hit.matchedPrefixes.size() > 0)) {

                            if (hit.distance == 0) {

                                hits.add(hit);

                            }
                        }
                    }

                    // A short page ends paging; 45 matching hits take three requests returning 20,
                    // 20 and 5.
                    if (searchResult.hits.size() < 20) {
                        //less than a full page -> last page reached, stop
                        break pages;
                    }
                }

                ++page;

            }
        }
        return hits;
    }

    /**
     * Saves the query's page offset and hits per page, reruns from page 0 until the current page
     * is covered, then puts both values back.
     */
    @Override
    public List<Place> restoreResults() throws Exception {
        if (getClass().equals(SearchCallable.class)) {
            throw new RuntimeException("restoreResults is not valid for a generic SearchCallable");
        }


        Integer currentPageOffset = query.getPageOffset();
        Integer hitsPerPage = query.getHitsPerPage();

        // For page index 2 and page size 25, 3 pages and 75 results are needed. With a max page
        // size of 50, the first call returns up to 50 and the next callable supplies the rest. The
        // total can exceed 75, because whole pages are added.
        int numPages = getPageIndex() + 1;
        int numResults = numPages * getPageSize();

        query.setPageOffset(0);
        query.setHitsPerPage(Math.min(numResults, getMaxPageSize()));

        List<Place> results = new ArrayList<>(numResults);
        SearchCallable callable = this;
        while (true) {
            // The first pass runs this object's own call, which overwrites this.results; later
            // passes use the callable returned by getNextSearchCallable.
            ElbedorSearchResult searchResult = callable.call();
            results.addAll(searchResult.getSearchResults());
            if (results.size() >= numResults || searchResult.isLastPage()) {
                break;
            }
            callable = searchResult.getNextSearchCallable();
        }
        //copy results from found callable
        this.isLastPage = callable.isLastPage;
        this.results = callable.results;
        this.query = callable.query;
        this.query.setPageOffset(currentPageOffset);
        this.query.setHitsPerPage(hitsPerPage);

        return results;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the Parcel constructor reads it.
        dest.writeInt(isLastPage ? 1 : 0);
        ParcelHelper.writeParcelableToParcel(dest, query, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
