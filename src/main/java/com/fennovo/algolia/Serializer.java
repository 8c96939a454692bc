/*
 * Declares an empty class Serializer with no fields or methods.
 */
package com.fennovo.algolia;

public class Serializer {}
