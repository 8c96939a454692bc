/*
 * Declares an empty class Indexable with no fields or methods.
 */
package com.fennovo.algolia;

public class Indexable {}
