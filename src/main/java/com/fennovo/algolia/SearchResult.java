/*
 * Declares an empty class SearchResult with no fields or methods.
 */
package com.fennovo.algolia;

public class SearchResult {}
