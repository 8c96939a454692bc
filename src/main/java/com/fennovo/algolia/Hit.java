/*
 * Declares an empty class Hit with no fields or methods.
 */
package com.fennovo.algolia;

public class Hit {}
