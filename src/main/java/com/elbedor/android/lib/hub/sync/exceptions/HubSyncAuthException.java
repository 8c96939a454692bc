/*
 * Checked exception whose only constructor requires both a message and an underlying cause.
 */
package com.elbedor.android.lib.hub.sync.exceptions;

public class HubSyncAuthException extends Exception {
    public HubSyncAuthException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
