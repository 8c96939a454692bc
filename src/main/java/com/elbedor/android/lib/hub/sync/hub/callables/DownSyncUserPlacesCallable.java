/*
 * Applies one downloaded page of user places to local storage. The request asks for changes since
 * the stored "userplaces" timestamp. The response handler matches each remote entry to a local
 * record by unique id, falling back to hub place id, and either merges into that record or
 * prepares the remote entry as a new local one. All lookups are batched into sparse arrays before
 * any per-entry task is submitted to the sync adapter's executor. The handler then waits on every
 * task, and advances the stored timestamp only if each task completed without throwing.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import android.util.LongSparseArray;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubDownsyncTimestamp;
import com.elbedor.android.lib.hub.requests.SyncUserPlacesRequest;
import com.elbedor.android.lib.hub.responses.UserPlacesResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.poi.entities.UserPlace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

public class DownSyncUserPlacesCallable extends HubSyncCallable<SyncUserPlacesRequest, UserPlacesResponse> {

    private HubDownsyncTimestamp lastSyncTimestamp;

    public DownSyncUserPlacesCallable(SyncContext syncContext) {
        super(syncContext);
    }

    @Override
    SyncUserPlacesRequest getRequest(RequestFuture<UserPlacesResponse> future, boolean loadMoreAvailable, int requestCounter) {
        // The timestamp record is reloaded when a new request sequence starts, or when it was
        // never loaded. Follow-up pages reuse the same object, and onResponse changes it only once
        // isFinished() holds, so every page of a run sends the same starting time.
        if (!loadMoreAvailable || lastSyncTimestamp == null) {
            lastSyncTimestamp = HubDownsyncTimestamp.query(cr, "userplaces");
        }

        Logger.v("DownSyncUserPlacesCallable.getRequest(" + syncContext.getLogToken() + ")", "requesting user places modified since " + lastSyncTimestamp.getTimestamp() + (requestCounter > 0 ? (", " + requestCounter + " requests so far") : ""));

        // The Volley RequestFuture is both the success listener and the error listener, so the
        // request's outcome surfaces through that single future.
        return new SyncUserPlacesRequest(lastSyncTimestamp.getTimestamp(), future, future);
    }

    @Override
    void onResponse(UserPlacesResponse response) {
        // Counts tasks that finished without an exception. Entries skipped for having no ids also
        // count, because their task returns normally.
        int placesStored = 0;

        Collection<UserPlace> userPlaces = response.getUserPlaces();

        if (!userPlaces.isEmpty()) {
            // Counts received entries, not entries that were actually persisted.
            rowsChanged += userPlaces.size();

            Logger.v("DownSyncUserPlacesCallable.onResponse(" + syncContext.getLogToken() + ")", "adding/updating " + userPlaces.size() + " user places");

            // These four tables are filled here on the calling thread before any task is
            // submitted. The tasks only read them.
            final LongSparseArray<UserPlace> localUserPlacesByUniqueId = new LongSparseArray<UserPlace>();
            final LongSparseArray<UserPlace> localUserPlacesByHubId = new LongSparseArray<UserPlace>();
            final LongSparseArray<Long> localPlaceIdsByUniqueId = new LongSparseArray<Long>();
            final LongSparseArray<Long> localPlaceIdsByHubId = new LongSparseArray<Long>();

            // Ids are collected into sets so that existing rows can be fetched in one batch query
            // instead of one query per entry.
            final Set<Long> uniqueIds = new HashSet<Long>(userPlaces.size());
            final Set<Long> hubIds = new HashSet<Long>(userPlaces.size());

            for (UserPlace up: userPlaces) {
                checkCancellation();

                Long uniqueId = up.getUniqueId();
                if (uniqueId != null) {
                    uniqueIds.add(uniqueId);
                }
                Long hubId = up.getHubPlaceId();
                if (hubId != null) {
                    hubIds.add(hubId);
                }
            }

            // A local row carrying both ids is indexed under both. If two rows share an id, the
            // later put replaces the earlier one in that table.
            Collection<UserPlace> existingUserPlaces = UserPlace.queryByUniqueIdsOrHubPlaceIds(cr, uniqueIds, hubIds);
            for (UserPlace up: existingUserPlaces) {
                checkCancellation();
                Long upUniqueId = up.getUniqueId();
                Long upHubId = up.getHubPlaceId();
                if (upUniqueId != null) {
                    localUserPlacesByUniqueId.put(upUniqueId, up);
                }
                if (upHubId != null) {
                    localUserPlacesByHubId.put(upHubId, up);
                }
            }

            // Fills the two place-id tables as a side effect. translateId uses them to find local
            // place ids for new entries.
            PlaceFactory.queryLocalIdsByUniqueIdOrHubId(cr, uniqueIds, hubIds, localPlaceIdsByUniqueId, localPlaceIdsByHubId);

            // Futures are kept in submission order so the wait loop below can check each one.
            final ArrayList<RunnableFuture<?>> futures = new ArrayList<RunnableFuture<?>>(userPlaces.size());
            for (final UserPlace userPlace: userPlaces) {

                checkCancellation();
                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        Long remoteUniqueId = userPlace.getUniqueId();
                        Long remoteHubId = userPlace.getHubPlaceId();

                        // If we get null IDs from the hub... uh ho.
                        if (remoteUniqueId == null && remoteHubId == null) {
                            Logger.w("DownSyncUserPlacesCallable.onResponse(" + syncContext.getLogToken() + ")", "Got null uniqueid and hub place id from hub: " + userPlace);
                            // Returning here still completes the task normally, so this entry does
                            // not block the timestamp update.
                            return;
                        }

                        // First, try to identify the local UserPlace by uniqueId or hubId we get from Hub
                        UserPlace local = null;
                        boolean updated = false;
                        // The unique id takes priority. For example, a remote entry with unique id
                        // 5 and hub id 9 updates the local row with unique id 5, even if another
                        // row has hub id 9.
                        if (remoteUniqueId != null) {
                            local = localUserPlacesByUniqueId.get(remoteUniqueId);
                        }
                        if (local == null && remoteHubId != null) {
                            local = localUserPlacesByHubId.get(remoteHubId);
                        }

                        if (local != null) {
                            // if we have a local match (by uniqueId/hubId), we update it from the remote
                            updated = local.updateFrom(userPlace);
                        } else {
                            // if we don't have a local match, we prepare the new remote to be stored as a local item.
                            local = userPlace;

                            // Now, the UserPlace might have been entered using a uniqueId and/or a hubId.
                            if (!local.translateId(cr, localPlaceIdsByUniqueId, localPlaceIdsByHubId)) {
                                // We did not find the place locally... we'll call the adapter to do a quick save/load
                                Place p = syncContext.getSyncAdapter().getPersistedPlace(remoteUniqueId, remoteHubId, syncContext);
                                // When the adapter returns no place, updated stays false and the
                                // entry is not persisted, unless the id check below throws first.
                                if (p != null) {
                                    // We were able to grab a place!
                                    local.setPlaceId(p.getId());
                                    updated = true;
                                }
                            } else {
                                updated = true;
                            }

                            // Regardless of the result of the above steps, the following conditions must be true
                            if (local.getId() == null) {
                                Logger.e("DownSyncUserPlacesCallable.onResponse(" + syncContext.getLogToken() + ")", "Could not translate id: " + local);
                                throw new RuntimeException("Could not translate id: " + remoteUniqueId + ", hubId=" + remoteHubId);
                            }
                        }

                        // Throwing inside the task makes the FutureTask hold an
                        // ExecutionException. The wait loop logs it, placesStored is not
                        // incremented, and so the timestamp is not stored.
                        if (local.getId() == null) {
                            Logger.e("DownSyncUserPlacesCallable.onResponse(" + syncContext.getLogToken() + ")", "Could not persist userPlace; we're missing IDs");
                            throw new RuntimeException("Could not persist userPlace; we're missing IDs (" + syncContext.getLogToken() + ")");
                        }

                        // Only persist if something has actually changed.
                        if (updated) {
                            // The record is written first, then its URI is marked touched and its
                            // sync date recorded, all with the same sync time.
                            local.persist(cr, syncContext.getNow(), true);
                            addTouchedContentUri(local.getContentUri());

                            local.persistSyncDate(cr, syncContext.getNow());
                        }
                    }
                };

                // Wrapping the Runnable with a null result lets get() both wait for completion and
                // rethrow any exception from run().
                FutureTask<?> task = new FutureTask<Object>(r, null);
                futures.add(task);
                // Tasks may run concurrently on the shared executor, so the persist calls happen
                // on executor threads rather than this one.
                syncContext.getSyncAdapter().getSyncExecutor().execute(task);
            }

            // wait for all futures & calculate number of stored places
            for (RunnableFuture<?> future : futures) {
                // An InterruptedException does not abandon the wait. The loop checks cancellation
                // and calls get() again until the task finishes or cancellation ends the sync.
                try {
                    boolean done = false;
                    while (!done) {
                        try {
                            checkCancellation();
                            future.get();
                            done = true;
                            placesStored++;
                        } catch (InterruptedException e) {
                        }
                    }
                } catch (ExecutionException e) {
                    // A failed entry is reported but does not stop the loop, so the remaining
                    // futures are still awaited and counted.
                    TrackingManager.getInstance().logException(e);
                    Logger.e("DownSyncUserPlacesCallable.onResponse(" + syncContext.getLogToken() + ")", "Couldn't process UserPlace", e);
                }
            }
        }

        checkCancellation();

        // For example, with 10 entries and one task throwing, placesStored is 9, the timestamp
        // stays unchanged, and the next sync requests the same window again. An empty page gives 0
        // == 0 and may still advance it.
        if (placesStored == userPlaces.size()) {
            final Date timestamp = response.getTimestamp();
            // The timestamp advances only once isFinished() holds and the response actually
            // carries a timestamp.
            if (isFinished() && timestamp != null) {
                lastSyncTimestamp.setTimestamp(timestamp);
                lastSyncTimestamp.persist(cr, syncContext.getNow(), true);
            }
        } else {
            Logger.e("DownSyncUserPlacesCallable.onResponse(" + syncContext.getLogToken() + ")", "Didn't store the sync timestamp as not all userPlaces could be persisted");
        }
    }

}
