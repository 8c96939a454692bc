/*
 * Checked base exception for this library, built from either a message or a cause.
 */
package com.elbedor.android.lib.common.exceptions;

/**
 * Base class for custom Exceptions
 */
public class ElbedorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ElbedorException(String message) {
        super(message);
    }

    public ElbedorException(Throwable cause) {
        super(cause);
    }

}
