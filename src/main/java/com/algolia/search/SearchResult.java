package com.algolia.search;

import java.util.ArrayList;
import java.util.List;

/**
 * The hits returned by a query.
 */
public class SearchResult<T extends Indexable> {
	public List<Hit<T>> hits;

	public SearchResult(int capacity) {
		hits = new ArrayList<Hit<T>>(capacity);
	}
}
