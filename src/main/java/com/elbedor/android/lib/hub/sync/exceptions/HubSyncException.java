/*
 * Checked exception that always carries both a message and a cause.
 */
package com.elbedor.android.lib.hub.sync.exceptions;

public class HubSyncException extends Exception {

    public HubSyncException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
