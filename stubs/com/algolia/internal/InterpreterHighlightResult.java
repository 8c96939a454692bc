// Stand-in for the native offline search engine of the Algolia offline SDK (com.algolia.internal), which is not served here: plain Java, no native library.
package com.algolia.internal;

/*
 * Stand-in for the native Algolia offline search engine (com.algolia.internal of the Algolia offline SDK), in plain Java:
 * a highlighted text.
 */
public class InterpreterHighlightResult {
    public String highlightedText;
    public int queryWordsMatched;

    public InterpreterHighlightResult(String highlightedText, int queryWordsMatched) {
        this.highlightedText = highlightedText;
        this.queryWordsMatched = queryWordsMatched;
    }
}
