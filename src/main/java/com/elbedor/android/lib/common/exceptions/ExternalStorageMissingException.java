/*
 * Checked exception in the ElbedorException family that carries only a message.
 */
package com.elbedor.android.lib.common.exceptions;

public class ExternalStorageMissingException extends ElbedorException {

    private static final long serialVersionUID = 7626634980266155617L;

    public ExternalStorageMissingException(String message) {
        super(message);
    }
}
