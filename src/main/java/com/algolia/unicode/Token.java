/*
 * Holds one run of text from Tokenizer.tokenize and its separator flag.
 */
package com.algolia.unicode;

public class Token {
    public boolean isSeparator;
    public String content;
}
