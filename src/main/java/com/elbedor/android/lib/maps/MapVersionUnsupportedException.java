/*
 * Checked exception whose four constructors pass an optional detail message and cause unchanged to
 * Exception, so callers must declare it or catch it.
 */
package com.elbedor.android.lib.maps;

public class MapVersionUnsupportedException extends Exception {
    public MapVersionUnsupportedException() {
        super();
    }

    public MapVersionUnsupportedException(String detailMessage) {
        super(detailMessage);
    }

    public MapVersionUnsupportedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public MapVersionUnsupportedException(Throwable throwable) {
        super(throwable);
    }
}
