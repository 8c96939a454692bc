/*
 * Checked exception that is created either with a message alone or with a message plus its
 * underlying cause.
 */
package com.elbedor.android.lib.hub.sync.exceptions;

public class HubSyncClientException extends Exception {
    public HubSyncClientException(String detailMessage) {
        super(detailMessage);
    }

    public HubSyncClientException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
