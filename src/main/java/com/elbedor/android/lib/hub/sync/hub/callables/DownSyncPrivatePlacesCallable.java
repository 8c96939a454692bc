/*
 * Downloads the private places changed on the hub since the stored "Privateplaces" sync timestamp
 * and persists them locally. getRequest loads that timestamp row and sends it as the since-date.
 * onResponse converts and persists each place in its own task on the sync adapter's executor, then
 * waits for every task and counts the ones that succeeded. The timestamp row is advanced only when
 * that count equals the number of places received.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubDownsyncTimestamp;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.hub.requests.SyncPrivatePlacesRequest;
import com.elbedor.android.lib.hub.responses.PrivatePlacesResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

public class DownSyncPrivatePlacesCallable extends HubSyncCallable<SyncPrivatePlacesRequest, PrivatePlacesResponse> {
    /**
     * Set by getRequest and written back by onResponse.
     */
    private HubDownsyncTimestamp lastSyncTimestamp;

    public DownSyncPrivatePlacesCallable(SyncContext syncContext) {
        super(syncContext);
    }

    @Override
    SyncPrivatePlacesRequest getRequest(RequestFuture<PrivatePlacesResponse> future, boolean isRetry, int requestCount) {
        // A first request rereads the stored row, while a retry reuses the cached one.
        if(!isRetry || lastSyncTimestamp == null) {
            lastSyncTimestamp = HubDownsyncTimestamp.query(cr, "Privateplaces");
        }
        Logger.v("DownSyncPrivatePlacesCallable.getRequest("+syncContext.getLogToken()+")", "requesting private places modified since " + lastSyncTimestamp.getTimestamp() + (requestCount > 0 ? ", " + requestCount + " requests so far" : ""));
        return new SyncPrivatePlacesRequest(lastSyncTimestamp.getTimestamp(), future, future);
    }

    @Override
    void onResponse(PrivatePlacesResponse response) {
        Collection<HubPlace> privatePlaces = response.getPrivatePlaces();

        // The sync timestamp is only stored if all places could be persisted
        int successfullyProcessedPlaces = 0;

        if(!privatePlaces.isEmpty()) {
            rowsChanged += privatePlaces.size();

            Logger.v("DownSyncPrivatePlacesCallable.onResponse("+syncContext.getLogToken()+")", "adding/updating " + privatePlaces.size() + " private places");

            // Every place is submitted before any is awaited, so the conversions can overlap on
            // the executor, and this list keeps the futures in submission order.
            List<Future<?>> createPlaceFutures = new ArrayList<Future<?>>();
            for(final HubPlace privateHubPlace : privatePlaces) {
                checkCancellation();

                Runnable createPrivatePlaceRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Place place = PlaceFactory.createFromHubPlace(privateHubPlace, cr);

                        // Throwing here makes the FutureTask complete exceptionally, so f.get()
                        // below throws ExecutionException and this place is not counted.
                        if (place == null) {
                            Logger.e("DownSyncPrivatePlacesCallable.onResponse(" + syncContext.getLogToken() + ")", "Could not create private place from hubPlace: " + privateHubPlace);
                            throw new RuntimeException("Could not create private place from hubPlace: " + privateHubPlace);
                        } else {
                            place.persist(cr, syncContext.getNow(), true);
                            addTouchedContentUri(place.getContentUri());
                            place.persistSyncDate(cr, syncContext.getNow());
                        }
                    }
                };

                RunnableFuture<?> future = new FutureTask<Object>(createPrivatePlaceRunnable, null);
                createPlaceFutures.add(future);
                syncContext.getSyncAdapter().getSyncExecutor().execute(future);
            }
            for(Future<?> f : createPlaceFutures) {
                try {
                    // An interrupt while waiting is swallowed and get is called again, so each
                    // future is awaited until it either completes or fails.
                    while(true) {
                        try {
                            checkCancellation();
                            f.get(); // waits for the place to be persisted to db
                            successfullyProcessedPlaces++;
                            break;
                        } catch (InterruptedException ignored) {
                        }
                    }
                } catch (ExecutionException e) {
                    // A failed place is reported and logged, and the loop moves on to the next
                    // future, leaving the success counter short.
                    TrackingManager.getInstance().logException(e);
                    Logger.e("DownSyncPrivatePlacesCallable.onResponse("+syncContext.getLogToken()+")", "Couldn't process Private Place", e);
                }
            }
        }

        checkCancellation();
        // Example: with 5 places of which one failed, 4 != 5, so the timestamp stays and the next
        // sync asks for all 5 again. An empty response gives 0 == 0, so the timestamp can still
        // advance.
        if(successfullyProcessedPlaces == privatePlaces.size()) {
            Date timestamp = response.getTimestamp();
            if(isFinished() && timestamp != null) {
                lastSyncTimestamp.setTimestamp(timestamp);
                lastSyncTimestamp.persist(cr, syncContext.getNow(), true);
            }
        } else {
            Logger.e("DownSyncPrivatePlacesCallable.onResponse("+syncContext.getLogToken()+")", "Didn't store the sync timestamp as not all Private Places could be persisted");
        }
    }
}
