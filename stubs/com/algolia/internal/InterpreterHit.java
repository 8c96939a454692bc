// Stand-in for the native offline search engine of the Algolia offline SDK (com.algolia.internal), which is not served here: plain Java, no native library.
package com.algolia.internal;

import com.algolia.search.Deserializer;

/*
 * Stand-in for the native Algolia offline search engine (com.algolia.internal of the Algolia offline SDK), in plain Java:
 * one hit as the engine returns it.
 */
public class InterpreterHit {
    public int score;
    public int distance;
    public int geoDistance;
    public int firstApproxPosition;
    public int proximityDistance;
    public int firstMatchedWord;
    public int nbExactWords;
    public String[] matchedWords;
    public String[] matchedPrefixes;
    public int[] matchedWordSequence;
    /** the record of the entry, or null */
    public Deserializer userData;
    /** the name of the entry */
    public String content;

    public InterpreterHit() {
    }
}
