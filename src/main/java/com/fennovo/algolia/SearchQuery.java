/*
 * Declares an empty class SearchQuery with no fields or methods.
 */
package com.fennovo.algolia;

public class SearchQuery {}
