/*
 * Declares an empty class AbstractIndexable with no members.
 */
package com.fennovo.algolia;

public class AbstractIndexable {}
