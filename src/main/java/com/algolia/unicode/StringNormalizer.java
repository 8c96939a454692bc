/*
 * Wraps native text routines: the static block loads the algoliasearch library when the class
 * loads, the constructor calls native init, and finalize calls native deinit.
 */
package com.algolia.unicode;

public class StringNormalizer {

    static {
        System.loadLibrary("algoliasearch");
    }

    private long cPtr;

    public StringNormalizer() {
        this.init();
    }

    @Override
    public void finalize() {
        deinit();
    }

    native void init();

    native void deinit();

    public native String normalize(String text, boolean removeStopWords);

    public native char getLowerCase(char c);

    public native char getUpperCase(char c);

    public native boolean isAlphaNum(char c);
}
