/*
 * Declares an empty class Index with no fields or methods.
 */
package com.fennovo.algolia;

public class Index {}
