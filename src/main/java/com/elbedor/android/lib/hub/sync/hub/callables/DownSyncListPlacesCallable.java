/*
 * Downloads list-place rows changed since the stored "listplaces" timestamp and merges each row
 * into local storage. A row is matched against existing rows by list plus unique id, or failing
 * that by list plus hub place id. onResponse first gathers every id and resolves them in batched
 * queries, then runs the per-row work as tasks on the sync adapter's shared executor and waits for
 * each task in turn. Changed rows are persisted, and their content URIs are recorded with
 * addTouchedContentUri. The stored timestamp moves forward only when every row in the response was
 * processed and isFinished() is true; otherwise it is left as it was.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import android.util.LongSparseArray;
import android.util.Pair;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubDownsyncTimestamp;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubListPlace;
import com.elbedor.android.lib.hub.requests.SyncListPlacesRequest;
import com.elbedor.android.lib.hub.responses.ListPlacesResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class DownSyncListPlacesCallable extends HubSyncCallable<SyncListPlacesRequest, ListPlacesResponse> {
    /**
     * Cached across the chunks of one run; getRequest reads it and onResponse advances and
     * persists the same object.
     */
    private HubDownsyncTimestamp lastSyncTimestamp;

    public DownSyncListPlacesCallable(SyncContext syncContext) {
        super(syncContext);
    }

    @Override
    SyncListPlacesRequest getRequest(RequestFuture<ListPlacesResponse> future, boolean hasMoreResults, int numChunks) {
        // The timestamp is re-read from storage whenever hasMoreResults is false or nothing is
        // cached; while more chunks follow, the cached object is reused unchanged.
        if (!hasMoreResults || lastSyncTimestamp == null) {
            lastSyncTimestamp = HubDownsyncTimestamp.query(cr, "listplaces");
        }

        Logger.v("DownSyncListPlacesCallable.getRequest(" + syncContext.getLogToken() + ")", "requesting list places modified since " + lastSyncTimestamp.getTimestamp() + ((numChunks > 0) ? ", " + numChunks + " requests so far" : ""));
        return new SyncListPlacesRequest(lastSyncTimestamp.getTimestamp(), future, future);
    }

    @Override
    void onResponse(ListPlacesResponse response) {
        final Collection<HubListPlace> listPlaces = response.getListPlaces();

        // Counts only tasks that finished without an exception; the count is compared with the row
        // total to decide whether the timestamp may advance.
        int processedListPlaces = 0;
        if (!listPlaces.isEmpty()) {
            // Counts every received row, including rows that are later skipped or fail.
            rowsChanged += listPlaces.size();
            Logger.v("DownSyncListPlacesCallable.onResponse" + "(" + syncContext.getLogToken() + ")", "adding/updating " + listPlaces.size() + " list places");

            // Keys pair the hub list id with a place id, so a place found in one list never
            // matches a row belonging to another list.
            Map<Pair<Long, Long>, HubListPlace> listPlacesByUniqueIds = new HashMap<Pair<Long, Long>, HubListPlace>();
            Map<Pair<Long, Long>, HubListPlace> listPlacesByHubPlaceIds = new HashMap<Pair<Long, Long>, HubListPlace>();

            // These start empty and are filled as output parameters by
            // PlaceFactory.queryLocalIdsByUniqueIdOrHubId below.
            LongSparseArray<Long> placeIdsByUniqueId = new LongSparseArray<Long>();
            LongSparseArray<Long> placeIdsByHubId = new LongSparseArray<Long>();

            Set<Long> uniqueIds = new HashSet<Long>(listPlaces.size());
            Set<Long> placeHubIds = new HashSet<Long>(listPlaces.size());
            Set<Long> hubListIds = new HashSet<Long>(listPlaces.size());
            // The first pass gathers distinct non-null ids, so the local lookups below run as a
            // few batched queries instead of one query per row.
            for (HubListPlace hubListPlace : listPlaces) {
                checkCancellation();
                Long uniqueId = hubListPlace.getUniqueId();
                final Long hubPlaceId = hubListPlace.getHubPlaceId();
                Long hubListId = hubListPlace.getHubListId();

                if (uniqueId != null) {
                    uniqueIds.add(uniqueId);
                }

                if (hubPlaceId != null) {
                    placeHubIds.add(hubPlaceId);
                }

                if (hubListId != null) {
                    hubListIds.add(hubListId);
                }
            }

            Collection<HubListPlace> existingListPlaces = HubListPlace.queryByUniqueIdsOrHubPlaceIds(cr, uniqueIds, placeHubIds);

            for (HubListPlace hubListPlace : existingListPlaces) {
                checkCancellation();
                Long hubListId = hubListPlace.getHubListId();
                // Existing rows without a hub list id cannot form a key and are never matched, so
                // the matching hub row is handled as new.
                if (hubListId != null) {
                    Long uniqueId = hubListPlace.getUniqueId();
                    if (uniqueId != null) {
                        listPlacesByUniqueIds.put(new Pair<Long, Long>(hubListId, uniqueId), hubListPlace);
                    }
                    Long hubPlaceId = hubListPlace.getHubPlaceId();
                    if (hubPlaceId != null) {
                        listPlacesByHubPlaceIds.put(new Pair<Long, Long>(hubListId, hubPlaceId), hubListPlace);
                    }

                }
            }
            LongSparseArray<Long> listIdsByHubId = HubList.queryLocalIdsByHubIds(cr, hubListIds);
            PlaceFactory.queryLocalIdsByUniqueIdOrHubId(cr, uniqueIds, placeHubIds, placeIdsByUniqueId, placeIdsByHubId);

            ArrayList<FutureTask<?>> futureTasks = new ArrayList<FutureTask<?>>();
            for (final HubListPlace hubListPlace : listPlaces) {
                checkCancellation();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Long uniqueId = hubListPlace.getUniqueId();
                        Long hubPlaceId = hubListPlace.getHubPlaceId();
                        Long hubListId = hubListPlace.getHubListId();

                        // A skipped row is only logged; its task completes normally and still
                        // counts as processed.
                        if ((uniqueId == null && hubPlaceId == null) || hubListId == null) {
                            Logger.w("DownSyncListPlacesCallable.onResponse" + "(" + syncContext.getLogToken() + ")", "Got null uniqueid and hub place id or hubListId from hub: " + hubListPlace);
                        } else {
                            HubListPlace listPlace = null;
                            // The unique id is tried first. For example, a row with list 7, unique
                            // id 3 and hub place id 9 checks the key (7,3), then (7,9) only if
                            // (7,3) has no entry.
                            if (uniqueId != null) {
                                listPlace = listPlacesByUniqueIds.get(new Pair<Long, Long>(hubListId, uniqueId));
                            }
                            if (listPlace == null && hubPlaceId != null) {
                                listPlace = listPlacesByHubPlaceIds.get(new Pair<Long, Long>(hubListId, hubPlaceId));
                            }

                            boolean needsPersist = false;
                            boolean needsBoundaryIdUpdate = false;

                            if (listPlace != null) {
                                // A change of deletion state in either direction marks the owning
                                // list's boundary id dirty; updateFrom decides whether the row
                                // itself must be written.
                                if (listPlace.isDeleted() && !hubListPlace.isDeleted()) {
                                    needsBoundaryIdUpdate = true;
                                }
                                if (!listPlace.isDeleted() && hubListPlace.isDeleted()) {
                                    needsBoundaryIdUpdate = true;
                                }
                                needsPersist = listPlace.updateFrom(hubListPlace);
                            } else {
                                // The downloaded object becomes the local row itself, so its list
                                // id and place id must be translated to local ids before it can be
                                // persisted.
                                listPlace = hubListPlace;

                                needsBoundaryIdUpdate = true;
                                needsPersist = true;

                                if (!hubListPlace.translateListId(cr, listIdsByHubId)) {
                                    Logger.e("DownSyncListPlacesCallable.onResponse" + "(" + syncContext.getLogToken() + ")", "Could not translate list id");
                                    // The thrown exception surfaces as an ExecutionException in
                                    // the wait loop, so the row counts as unprocessed and the
                                    // timestamp is held back.
                                    throw new RuntimeException("Could not translate list id (" + syncContext.getLogToken() + ")");
                                }
                                if (!hubListPlace.translatePlaceId(cr, placeIdsByUniqueId, placeIdsByHubId)) {
                                    // The adapter is asked for a local place; if it returns null,
                                    // nothing is persisted for this row, and the check below
                                    // throws unless a place id was set anyway.
                                    Place newPlace = syncContext.getSyncAdapter().getPersistedPlace(uniqueId, hubPlaceId, syncContext);
                                    if (newPlace == null) {
                                        needsPersist = false;
                                    } else {
                                        hubListPlace.setPlaceId(newPlace.getId());
                                    }
                                }

                                if (hubListPlace.getPlaceId() == null) {
                                    Logger.e("DownSyncListPlacesCallable.onResponse" + "(" + syncContext.getLogToken() + ")", "Could not translate place id: " + hubListPlace);
                                    throw new RuntimeException("Could not translate place id (" + syncContext.getLogToken() + "): uniqueId=" + uniqueId + ", hubId=" + hubPlaceId);
                                }
                            }


                            // This guard applies to matched rows as well as new ones, so a row
                            // missing either local id fails its task.
                            if (listPlace.getListId() == null || listPlace.getPlaceId() == null) {
                                Logger.e("DownSyncListPlacesCallable.onResponse" + "(" + syncContext.getLogToken() + ")", "Could not persist listPlace; we're missing IDs");
                                throw new RuntimeException("Could not persist listPlace; we're missing IDs (" + syncContext.getLogToken() + ")");
                            }

                            if (needsPersist) {
                                // The row is persisted before its content URI is recorded and
                                // before its sync date is written.
                                listPlace.persist(cr, syncContext.getNow(), true);
                                addTouchedContentUri(listPlace.getContentUri());
                                listPlace.persistSyncDate(cr, syncContext.getNow());
                            }

                            if (needsBoundaryIdUpdate) {
                                HubList hubList = listPlace.getList(cr);
                                // The list is written only when its flag is not already set, and
                                // the write passes the list's existing modifiedOn instead of the
                                // sync time.
                                if (!hubList.isBoundaryIdDirty()) {
                                    hubList.setBoundaryIdDirty();
                                    hubList.persist(cr, hubList.getModifiedOn(), true);
                                }
                            }
                        }
                    }
                };
                // Wrapping the runnable in a FutureTask makes exceptions thrown inside it surface
                // from get(); under CallerRunsPolicy, execute may run the task on this thread.
                FutureTask<?> task = new FutureTask<Object>(runnable, null);
                futureTasks.add(task);
                syncContext.getSyncAdapter().getSyncExecutor().execute(task);
            }

            // Tasks are awaited in submission order, with cancellation checked before every get.
            // An interrupt retries the same task, and an ExecutionException is logged and the row
            // is not counted.
            for (FutureTask<?> task : futureTasks) {
                boolean taskFinished = false;
                while (!taskFinished) {
                    try {
                        checkCancellation();
                        task.get();
                        processedListPlaces++;
                        taskFinished = true;
                    } catch (InterruptedException e) {
                        // try again
                    } catch (ExecutionException e) {
                        TrackingManager.getInstance().logException(e);
                        Logger.e("DownSyncListPlacesCallable.onResponse" + "(" + syncContext.getLogToken() + ")", "Couldn't process ListPlace", e);
                        taskFinished = true;
                    }
                }
            }
        }

        checkCancellation();
        // Example: 5 rows with one failing gives 4 != 5, so the timestamp stays put. An empty
        // response gives 0 == 0 and may advance it.
        if (processedListPlaces == listPlaces.size()) {
            Date lastTimestamp = response.getTimestamp();
            // The timestamp is persisted only when isFinished() is true and the response carried a
            // timestamp.
            if (isFinished() && lastTimestamp != null) {
                lastSyncTimestamp.setTimestamp(lastTimestamp);
                lastSyncTimestamp.persist(cr, syncContext.getNow(), true);
            }
        } else {
            Logger.e("DownSyncListPlacesCallable.onResponse" + "(" + syncContext.getLogToken() + ")", "Didn't store the sync timestamp as not all listPlaces could be persisted");
        }
    }
}
