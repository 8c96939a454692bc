/*
 * Sends the device's current offset from GMT, in seconds, to the hub when it differs from the
 * value stored in preferences. Once the hub answers, the new value is stored. getRequest computes
 * the offset into secondsFromGMT and onResponse writes that same field back, so onResponse relies
 * on getRequest having run first.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.requests.UpsyncUserTimezoneRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;

import java.util.TimeZone;

public class UpSyncTimezoneCallable extends HubSyncCallable<UpsyncUserTimezoneRequest,
        EmptyHubResponse> {

    private int secondsFromGMT;

    public UpSyncTimezoneCallable(SyncContext syncContext) {
        super(syncContext);
    }

    @Override
    UpsyncUserTimezoneRequest getRequest(RequestFuture<EmptyHubResponse> future,
                                                boolean isSubsequent, int currentRequestNumber) {
        TimeZone timezone = TimeZone.getDefault();
        // getOffset at the current instant includes daylight saving. For example, a zone at
        // GMT+5:30 gives 19800000 milliseconds, stored as 19800 seconds.
        secondsFromGMT = timezone.getOffset(System.currentTimeMillis()) / 1000;

        int oldTimezone = syncContext.getSyncAdapter().getPreferenceHelper().getTimezone();
        // A subsequent call always sends. Otherwise, an unchanged offset returns null and no
        // request is made.
        if (isSubsequent || oldTimezone != secondsFromGMT) {
            checkCancellation();
            Logger.v("UpSyncTimezoneCallable.getRequest(" + syncContext.getLogToken() + ")",
                    (currentRequestNumber > 0 ? currentRequestNumber + " requests completed so far"
                            : ""));
            return new UpsyncUserTimezoneRequest(secondsFromGMT, future, future);
        } else {
            return null;
        }
    }

    @Override
    void onResponse(EmptyHubResponse response) {
        Logger.v("UpSyncTimezoneCallable.onResponse(" + syncContext.getLogToken() + ")");
        rowsChanged++;
        checkCancellation();
        // The preference is written only here, so an offset that never reached onResponse still
        // counts as different on the next sync.
        syncContext.getSyncAdapter().getPreferenceHelper().setTimezone(secondsFromGMT);
    }

}
