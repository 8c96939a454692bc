package com.algolia.search;

/**
 * An Indexable that can be rebuilt from the content saved by version 1 of the library.
 */
public interface IndexableLegacy {
	void convertFromAlgoliaV1(String content);
}
