package com.algolia.search;

import java.util.List;

/**
 * The listener used by the index to return results.
 */
public interface IndexListener<T extends Indexable>
{
	/**
	 * Method called when results are available for an asynchronous search launched on an index.
	 *
	 * @param index - index which sent result
	 * @param querySearchResult - results returned
	 * @param query - the query send to index
	 */
	void searchResult(Index<T> index, SearchResult<T> querySearchResult, SearchQuery query);

	/**
	 * Method called when some batch results are returned by the index.
	 * @see Index#batchSearch(List)
	 * @see Index#batchSuggest(List, IndexListener)
	 *
	 * @param index - index which sent result
	 * @param results - a List of query results (returned by an "asynchronous" method)
	 * @param queries - the list of queries sent to the index.
	 */
	void batchSearchResults(Index<T> index, List<SearchResult<T>> results, List<SearchQuery> queries);

	/**
	 * Method called when changes published in background are done.
	 *
	 * @param index       - the index which published its changes
	 * @param indexName   - the file name of the index
	 * @param replySuccess - true if success, false if not.
	 */
	void publishChangesResult(Index<T> index, String indexName, boolean replySuccess);
}
