// Stand-in for the native offline search engine of the Algolia offline SDK (com.algolia.internal), which is not served here: plain Java, no native library.
package com.algolia.internal;

/*
 * Stand-in for the native Algolia offline search engine (com.algolia.internal of the Algolia offline SDK), in plain Java:
 * the result of one integer decoding.
 */
public class IntegerDecoderResult {
    /** number of bytes the encoded integer takes */
    public int nbBytes;
    /** the value, for 32-bit decoding */
    public int ivalue;
    /** the value, for 64-bit decoding */
    public long lvalue;

    public IntegerDecoderResult() {
        nbBytes = 0;
        ivalue = 0;
        lvalue = 0;
    }
}
