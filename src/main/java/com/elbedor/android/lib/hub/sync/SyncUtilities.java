/*
 * Marks and detects content URIs that carry a callerIsSyncAdapter query parameter.
 */
package com.elbedor.android.lib.hub.sync;

import android.net.Uri;

public class SyncUtilities {

    private static final String QUERY_PARAMETER_CALLER_IS_SYNC_ADAPTER = "callerIsSyncAdapter";

    public SyncUtilities() {

    }

    /**
     * A missing parameter gives false; any value other than "false" or "0" reads as true.
     */
    public static boolean isUriCalledFromSyncAdapter(Uri uri) {
        return uri.getBooleanQueryParameter(QUERY_PARAMETER_CALLER_IS_SYNC_ADAPTER, false);
    }

    /**
     * Appends the parameter and does not replace one already present.
     */
    public static Uri setUriAsCalledFromSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(QUERY_PARAMETER_CALLER_IS_SYNC_ADAPTER, "true").build();
    }

}
