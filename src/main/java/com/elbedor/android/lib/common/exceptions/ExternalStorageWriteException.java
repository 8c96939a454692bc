/*
 * Wraps another exception as its cause. It extends Exception directly, so a catch of
 * ElbedorException does not catch it.
 */
package com.elbedor.android.lib.common.exceptions;

public class ExternalStorageWriteException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExternalStorageWriteException(Exception e) {
        super(e);
    }
}
