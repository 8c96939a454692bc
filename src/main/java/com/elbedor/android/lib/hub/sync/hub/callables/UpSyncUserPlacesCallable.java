/*
 * Uploads the user places pending upsync in pages of at most 250, then marks the matching local
 * rows as synced when the hub responds. getRequest loads the pending items once and hands out one
 * page per call. Through setLastPage it gives the base class a map of that page keyed by unique
 * id, and the base class can hand items back through addToRemainingItems. onResponse does not keep
 * the returned objects. It uses their unique ids or hub place ids to query the local rows and
 * stamp their sync date.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import android.util.LongSparseArray;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.requests.UpsyncUserPlacesRequest;
import com.elbedor.android.lib.hub.responses.UserPlacesResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.elbedor.android.lib.poi.entities.UserPlace;

import java.util.ArrayList;
import java.util.Collection;

public class UpSyncUserPlacesCallable extends UniqueIdUpSyncCallable<UpsyncUserPlacesRequest,
        UserPlacesResponse, UserPlace> {

    private static final int UPSYNC_PAGE_SIZE = 250;

    /**
     * Items not yet paged; also where addToRemainingItems puts items.
     */
    private Collection<UserPlace> remainingItems;
    private Collection<UserPlace> lastPage;


    public UpSyncUserPlacesCallable(SyncContext syncContext) {
        super(syncContext);
    }


    @Override
    UpsyncUserPlacesRequest getRequest(RequestFuture<UserPlacesResponse> future,
                                       boolean isSubsequent, int currentRequestNumber) {

        if (remainingItems == null) {
            remainingItems = UserPlace.queryForUpsync(cr);
            if (remainingItems == null) {
                remainingItems = new ArrayList<>();
            }
        }
        Collection<UserPlace> nextItems;
        // A subsequent call reuses the last page instead of taking a new one.
        if (isSubsequent && lastPage != null) {
            nextItems = lastPage;
        } else {
            nextItems = new ArrayList<>(UPSYNC_PAGE_SIZE);
            remainingItems = paginate(remainingItems, nextItems, UPSYNC_PAGE_SIZE);

        }
        lastPage = nextItems;
        if (!nextItems.isEmpty()) {
            // Only items with a unique id go into the map, so an item without one is sent but is
            // absent from what setLastPage receives. Two items with the same unique id leave only
            // the later one in the map.
            LongSparseArray<UserPlace> upsyncedItems = new LongSparseArray<>();
            for (UserPlace userPlace : nextItems) {
                checkCancellation();
                Long uniqueId = userPlace.getUniqueId();
                if (uniqueId != null) {
                    upsyncedItems.put(uniqueId, userPlace);
                }
            }
            setLastPage(upsyncedItems);
            checkCancellation();
            Logger.v("UpSyncUserPlacesCallable.getRequest(" + syncContext.getLogToken() + ")",
                    (currentRequestNumber > 0 ? currentRequestNumber + " requests completed so far"
                    : ""));
            return new UpsyncUserPlacesRequest(nextItems, future, future);
        } else {
            return null;
        }
    }

    @Override
    void addToRemainingItems(UserPlace remainingItem) {
        remainingItems.add(remainingItem);
    }

    @Override
    void onResponse(UserPlacesResponse response) throws Exception {
        Collection<UserPlace> userPlaces = response.getUserPlaces();
        if (!userPlaces.isEmpty()) {
            rowsChanged += userPlaces.size();
            Logger.v("UpSyncUserPlacesCallable.onResponse(" + syncContext.getLogToken() + ")",
                    "upsynced " + rowsChanged + " user places");
            // mark the local user places as synced, the deserialized response items are not persisted
            Collection<Long> uniqueIds = new ArrayList<>();
            Collection<Long> hubPlaceIds = new ArrayList<>();
            // A response item is matched by unique id when it has one, and by hub place id only
            // otherwise. An item with neither is skipped.
            for (UserPlace item : userPlaces) {
                if (item.getUniqueId() != null) uniqueIds.add(item.getUniqueId());
                else if (item.getHubPlaceId() != null) hubPlaceIds.add(item.getHubPlaceId());
            }
            // When no ids were collected, the query is skipped and nothing is marked.
            for (UserPlace item : (uniqueIds.isEmpty() && hubPlaceIds.isEmpty()) ? new ArrayList<UserPlace>() : UserPlace.queryByUniqueIdsOrHubPlaceIds(cr, uniqueIds, hubPlaceIds)) {
                checkCancellation();
                item.persistSyncDate(cr, syncContext.getNow());
            }
        }
    }

    @Override
    boolean isFinished() {
        return super.isFinished() && (remainingItems == null || remainingItems.isEmpty());
    }


}
