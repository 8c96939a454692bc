/*
 * Sends the places named by a set of unique ids to the hub in pages of at most 250, then records
 * the hub's reply locally. getRequest loads and converts the places to HubPlace once, then hands
 * out one page per call, or null when nothing is left. onResponse stores the returned hub id and a
 * sync date for each place and notes its content URI. remainingItems and lastPage carry state
 * between calls, and isFinished needs both the base class and an empty remainder.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import android.content.ContentValues;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.hub.requests.UpsyncPlacesRequest;
import com.elbedor.android.lib.hub.responses.PlacesResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;

import java.util.ArrayList;
import java.util.Collection;

public class UpSyncPlacesCallable extends HubSyncCallable<UpsyncPlacesRequest,
        PlacesResponse> {

    private static final int UPSYNC_PAGE_SIZE = 250;

    /**
     * Null until the first getRequest call; after that it holds the converted places not yet put
     * in a page.
     */
    private Collection<HubPlace> remainingItems;
    /**
     * The page from the latest getRequest call, kept so that a subsequent call can send it again.
     */
    private Collection<HubPlace> lastPage;
    private Collection<Long> uniqueIdsToUpsync;


    public UpSyncPlacesCallable(SyncContext syncContext, Collection<Long> uniqueIdsToUpsync) {
        super(syncContext);
        this.uniqueIdsToUpsync = uniqueIdsToUpsync;
    }

    @Override
    UpsyncPlacesRequest getRequest(RequestFuture<PlacesResponse> future, boolean isSubsequent,
                                   int currentRequestNumber) {
        // Loading happens only once; later calls only page through what is already held.
        if (remainingItems == null) {
            Collection<Place> places = PlaceFactory.queryByUniqueIds(cr, uniqueIdsToUpsync);
            if (!places.isEmpty()) {
                remainingItems = new ArrayList<>(places.size());
                for (Place osmPlace : places) {
                    checkCancellation();
                    remainingItems.add(osmPlace.toHubPlace());
                }
            }
            // An empty query leaves remainingItems null, so it is set to an empty list here and
            // the query does not run again on the next call.
            if (remainingItems == null) {
                remainingItems = new ArrayList<>();
            }
        }
        Collection<HubPlace> nextPlacesToUpsync;
        // When isSubsequent is set and a page was already sent, that same page is returned again
        // instead of a new one being taken.
        if (isSubsequent && lastPage != null) {
            nextPlacesToUpsync = lastPage;
        } else {
            nextPlacesToUpsync = new ArrayList<>(UPSYNC_PAGE_SIZE);
            // paginate gets the empty page and the page size, and its result replaces
            // remainingItems. If it takes up to 250 items per call, 600 places go out as 250, 250
            // and 100, and the fourth call returns null.
            remainingItems = paginate(remainingItems, nextPlacesToUpsync, UPSYNC_PAGE_SIZE);
        }

        lastPage = nextPlacesToUpsync;
        if (!nextPlacesToUpsync.isEmpty()) {
            checkCancellation();
            Logger.v("UpSyncPlacesCallable.getRequest(" + syncContext.getLogToken() + ")",
                    (currentRequestNumber > 0 ? currentRequestNumber + " requests completed so far" : ""));
            return new UpsyncPlacesRequest(nextPlacesToUpsync, future, future);
        } else {
            return null;
        }

    }

    @Override
    void onResponse(PlacesResponse response) {
        Collection<HubPlace> places = response.getPlaces();
        int len = 0;
        if (!places.isEmpty()) {
            len = places.size();
            rowsChanged += len;
            Logger.v("UpSyncPlacesCallable.onResponse(" + syncContext.getLogToken() + ")",
                    "upsynced " + rowsChanged + " places");
            for (HubPlace hubPlace : places) {
                checkCancellation();
                Place place = PlaceFactory.createFromHubPlace(hubPlace, cr);
                // Only hubId is put in the values passed to persistSyncDate, along with the sync
                // time from the context.
                ContentValues cv = new ContentValues();
                cv.put("hubId", place.getHubId());
                place.persistSyncDate(cr, syncContext.getNow(), cv);
                addTouchedContentUri(place.getContentUri());
            }
        }

    }

    @Override
    boolean isFinished() {
        return super.isFinished() && (remainingItems == null || remainingItems.isEmpty());
    }


}
