/*
 * Uploads the user properties pending upsync in pages of at most 250, then stamps each
 * acknowledged property with the sync time. The response type carries no items, so getRequest
 * queues every page it sends, and onResponse removes the oldest queued page to learn which
 * properties were conveyed. remainingItems holds what is still to be paged and lastPage the most
 * recent page. isFinished is not overridden here, so completion is decided by the base class
 * alone.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.hub.requests.UpsyncUserPropertiesRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

/**
 * returns empty json body on success
 */
public class UpSyncUserPropertiesCallable extends HubSyncCallable<UpsyncUserPropertiesRequest,
        EmptyHubResponse> {

    private static final int UPSYNC_PAGE_SIZE = 250;

    private Collection<HubUserProperty> remainingItems;
    private Collection<HubUserProperty> lastPage;
    /**
     * FIFO of sent pages: the n-th response is paired with the n-th page queued, including a page
     * queued again when it is resent.
     */
    private Queue<Collection<HubUserProperty>> pages;


    public UpSyncUserPropertiesCallable(SyncContext syncContext) {
        super(syncContext);
        pages = new LinkedList<>();

    }

    @Override
    UpsyncUserPropertiesRequest getRequest(RequestFuture<EmptyHubResponse> future,
                                          boolean isSubsequent, int currentRequestNumber) {

        if (remainingItems == null) {
            // Loaded only once; a null result becomes an empty list so the query is not repeated.
            remainingItems = HubUserProperty.queryForUpsync(cr);
            if (remainingItems == null) {
                remainingItems = new ArrayList<>();
            }
        }
        Collection<HubUserProperty> nextItems;
        // A subsequent call resends the previous page instead of taking the next one.
        if (isSubsequent && lastPage != null) {
            nextItems = lastPage;
        } else {
            nextItems = new ArrayList<>(UPSYNC_PAGE_SIZE);
            // The returned collection replaces remainingItems. If paginate takes up to 250 per
            // page, 260 properties go out as 250 and then 10, and the next call returns null.
            remainingItems = paginate(remainingItems, nextItems, UPSYNC_PAGE_SIZE);
        }
        lastPage = nextItems;
        if (!nextItems.isEmpty()) {
            checkCancellation();
            Logger.v("UpsyncUserPropertiesRequest.getRequest(" + syncContext.getLogToken() + ")",
                    (currentRequestNumber > 0 ? currentRequestNumber + " requests completed so far"
                            : ""));
            pages.add(nextItems);
            return new UpsyncUserPropertiesRequest(nextItems, future, future);
        } else {
            return null;
        }
    }

    @Override
    void onResponse(EmptyHubResponse response) throws Exception {
        Collection<HubUserProperty> conveyedItems = pages.poll();
        if (!conveyedItems.isEmpty()) {
            // rowsChanged is a running total across pages, so the log reports all properties
            // acknowledged so far.
            rowsChanged += conveyedItems.size();
            Logger.v("UpsyncUserPropertiesRequest.onResponse(" + syncContext.getLogToken() + ")",
                    "upsynced " + rowsChanged + " user properties");
            for (HubUserProperty item : conveyedItems) {
                checkCancellation();
                item.persistSyncDate(cr, syncContext.getNow());
            }
        }
    }

}
