// Stand-in for the legacy Google Places API (com.google.android.gms:play-services-places, GeoDataApi), which is not
// served. Plain: the Places client never connects and every address search finds nothing, at once.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.util.concurrent.TimeUnit;

/** A PendingResult that is complete from the start. */
final class ImmediatePendingResult<R extends Result> extends PendingResult<R> {

    private final R result;
    private boolean canceled;

    ImmediatePendingResult(R result) {
        this.result = result;
    }

    @Override
    public R await() {
        return result;
    }

    @Override
    public R await(long time, TimeUnit unit) {
        return result;
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }

    @Override
    public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
        callback.onResult(result);
    }
}
