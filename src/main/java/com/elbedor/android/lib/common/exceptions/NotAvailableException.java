/*
 * Checked ElbedorException built from either a message or a cause.
 */
package com.elbedor.android.lib.common.exceptions;

@SuppressWarnings("unused")
public class NotAvailableException extends ElbedorException {

    private static final long serialVersionUID = 1L;
    public NotAvailableException(String message) {
        super(message);
    }
    public NotAvailableException(Throwable cause) {
        super(cause);
    }
}
