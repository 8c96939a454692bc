// Stand-in for the legacy Google Places API (com.google.android.gms:play-services-places, GeoDataApi), which is not
// served. Plain: the Places client never connects and every address search finds nothing, at once.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.Iterator;

/** The predictions of an autocomplete request; always empty here. */
public class AutocompletePredictionBuffer implements Result, Iterable<AutocompletePrediction> {

    private final Status status;

    AutocompletePredictionBuffer(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return Collections.<AutocompletePrediction>emptyList().iterator();
    }

    /** Nothing to release: this stand-in holds no data. */
    public void release() {
    }
}
