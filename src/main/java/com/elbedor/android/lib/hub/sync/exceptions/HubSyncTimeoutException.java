/*
 * Checked exception built from a message, with or without a cause; ElbedorSyncAdapter logs a
 * message-only instance when a long-running sync is cancelled.
 */
package com.elbedor.android.lib.hub.sync.exceptions;

public class HubSyncTimeoutException extends Exception {
    public HubSyncTimeoutException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public HubSyncTimeoutException(String detailMessage) {
        super(detailMessage);
    }

}
