/*
 * Checked ElbedorException built from either a message or a cause.
 */
package com.elbedor.android.lib.common.exceptions;

public class SetupFailed extends ElbedorException {

    private static final long serialVersionUID = -3446452028787375064L;

    public SetupFailed(String message) {
        super(message);
    }

    public SetupFailed(Throwable cause) {
        super(cause);
    }

}
