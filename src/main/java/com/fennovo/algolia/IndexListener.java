/*
 * Declares an empty class IndexListener with no fields or methods.
 */
package com.fennovo.algolia;

public class IndexListener {}
