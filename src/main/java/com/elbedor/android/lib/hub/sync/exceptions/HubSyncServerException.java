/*
 * Checked exception that is always built from a message and the throwable that caused it.
 */
package com.elbedor.android.lib.hub.sync.exceptions;

public class HubSyncServerException extends Exception {
    public HubSyncServerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
