/*
 * Declares an empty class Deserializer with no members at all.
 */
package com.fennovo.algolia;

public class Deserializer {}
