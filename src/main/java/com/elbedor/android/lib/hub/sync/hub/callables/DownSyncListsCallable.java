/*
 * Downloads the lists changed on the hub since the stored "lists" sync timestamp and merges them
 * into the local store. getRequest loads that timestamp row and sends it as the since-date.
 * onResponse matches incoming lists to local ones by hub id, updates or inserts them, and then
 * advances the same row.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import android.util.LongSparseArray;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubDownsyncTimestamp;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.requests.SyncListsRequest;
import com.elbedor.android.lib.hub.responses.ListsResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;

import java.util.Collection;
import java.util.Date;

public class DownSyncListsCallable extends HubSyncCallable<SyncListsRequest, ListsResponse> {
    /**
     * Set by getRequest and written back by onResponse, so onResponse relies on getRequest having
     * run first.
     */
    private HubDownsyncTimestamp lastSyncTimestamp;

    public DownSyncListsCallable(SyncContext syncContext) {
        super(syncContext);
    }

    @Override
    SyncListsRequest getRequest(RequestFuture<ListsResponse> future, boolean isRetry, int requestCount) {
        // A first request rereads the stored row, while a retry reuses the cached one and so asks
        // for the same range again.
        if(!isRetry || lastSyncTimestamp == null) {
            lastSyncTimestamp = HubDownsyncTimestamp.query(cr, "lists");
        }
        Logger.v("DownSyncListsCallable.getRequest("+syncContext.getLogToken()+")", "requesting lists modified since " + lastSyncTimestamp.getTimestamp() + (requestCount > 0 ? ", " + requestCount + " requests so far" : ""));
        return new SyncListsRequest(lastSyncTimestamp.getTimestamp(), future, future);
    }

    @Override
    void onResponse(ListsResponse response) {
        Collection<HubList> lists = response.getLists();

        if(!lists.isEmpty()) {
            rowsChanged += lists.size();

            Logger.v("DownSyncListsCallable.onResponse("+syncContext.getLogToken()+")", "adding/updating " + lists.size() + " lists");

            // Local lists are read once into a map keyed by hub id, so each incoming list needs
            // only one lookup.
            LongSparseArray<HubList> localLists = new LongSparseArray<HubList>();
            for(HubList oldHubList : HubList.query(cr, null, null, null)) {
                checkCancellation();
                localLists.put(oldHubList.getHubId(), oldHubList);
            }

            for(HubList hubList : lists) {
                checkCancellation();
                if(hubList.getHubId() != null) {
                    HubList existingList = localLists.get(hubList.getHubId());
                    // Example: an incoming list with hub id 42 is copied onto the local list 42,
                    // and that object is persisted instead of a second row being added.
                    if(existingList != null) {
                        existingList.updateFrom(hubList);
                        hubList = existingList;
                    }
                    hubList.persist(cr, syncContext.getNow(), true);
                    addTouchedContentUri(hubList.getContentUri());
                    hubList.persistSyncDate(cr, syncContext.getNow());
                } else {
                    // A list without a hub id cannot be matched, so it is reported and skipped,
                    // though it still counts in rowsChanged.
                    TrackingManager.getInstance().logException(new IllegalArgumentException("Got null hubListId for userId:" + syncContext.getUserId() + ", hubList:" + hubList));
                }
            }
        }

        checkCancellation();
        Date timestamp = response.getTimestamp();
        // The since-date advances only when isFinished() holds and the server sent a timestamp;
        // otherwise the next sync requests the same range again.
        if(isFinished() && timestamp != null) {
            lastSyncTimestamp.setTimestamp(timestamp);
            lastSyncTimestamp.persist(cr, syncContext.getNow(), true);
        }
    }
}
