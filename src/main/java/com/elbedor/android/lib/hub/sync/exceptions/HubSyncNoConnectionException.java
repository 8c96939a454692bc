/*
 * Checked exception whose single constructor needs a message and the underlying cause.
 */
package com.elbedor.android.lib.hub.sync.exceptions;

public class HubSyncNoConnectionException extends Exception {
    public HubSyncNoConnectionException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
