// Stand-in for the native offline search engine of the Algolia offline SDK (com.algolia.internal), which is not served here: plain Java, no native library.
package com.algolia.internal;

/*
 * Stand-in for the native Algolia offline search engine (com.algolia.internal of the Algolia offline SDK), in plain Java:
 * the hits of the requested page.
 */
public class InterpreterSearchResult {
    public InterpreterHit[] hits;

    public InterpreterSearchResult(InterpreterHit[] hits) {
        this.hits = hits;
    }
}
