/*
 * Uploads the user messages queued for upsync in pages of at most 250, then marks each message
 * with the sync time once the hub acknowledges it. The response carries no items, so getRequest
 * pushes each page it sends onto a FIFO queue. onResponse takes the oldest page from that queue to
 * learn which messages were conveyed. remainingItems, lastPage and pages are the shared state, and
 * isFinished also waits for the remainder to empty.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.entities.HubUserMessage;
import com.elbedor.android.lib.hub.requests.UpsyncUserMessagesRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

public class UpSyncUserMessagesCallable extends HubSyncCallable<UpsyncUserMessagesRequest,
        EmptyHubResponse> {

    private static final int UPSYNC_PAGE_SIZE = 250;

    private Collection<HubUserMessage> remainingItems;
    private Collection<HubUserMessage> lastPage;
    /**
     * Pages in send order. Each onResponse removes one, so the n-th response is paired with the
     * n-th page queued.
     */
    private Queue<Collection<HubUserMessage>> pages;


    public UpSyncUserMessagesCallable(SyncContext syncContext) {
        super(syncContext);
        pages = new LinkedList<>();
    }

    @Override
    UpsyncUserMessagesRequest getRequest(RequestFuture<EmptyHubResponse> future,
                                          boolean isSubsequent, int currentRequestNumber) {
        if (remainingItems == null) {
            // The query runs only once; a null result becomes an empty list so later calls skip
            // it.
            remainingItems = HubUserMessage.queryForUpsync(cr);
            if (remainingItems == null) {
                remainingItems = new ArrayList<>();
            }
        }
        Collection<HubUserMessage> nextItems;
        // A subsequent call resends the previous page, and that page is queued again below, so its
        // response still finds a matching entry.
        if (isSubsequent && lastPage != null) {
            nextItems = lastPage;
        } else {
            nextItems = new ArrayList<>(UPSYNC_PAGE_SIZE);
            remainingItems = paginate(remainingItems, nextItems, UPSYNC_PAGE_SIZE);
        }
        lastPage = nextItems;
        if (!nextItems.isEmpty()) {
            checkCancellation();
            Logger.v("UpSyncUserMessagesCallable.getRequest(" + syncContext.getLogToken() + ")",
                    (currentRequestNumber > 0 ? currentRequestNumber + " requests completed so far"
                            : ""));
            pages.add(nextItems);
            return new UpsyncUserMessagesRequest(nextItems, future, future);
        } else {
            return null;
        }

    }

    @Override
    void onResponse(EmptyHubResponse response) {
        Collection<HubUserMessage> conveyedItems = pages.poll();
        if (!conveyedItems.isEmpty()) {
            // rowsChanged is a running total, so the log shows the messages sent across all pages
            // so far.
            rowsChanged += conveyedItems.size();
            Logger.v("UpSyncUserMessagesCallable.onResponse(" + syncContext.getLogToken() + ")",
                    "upsynced " + rowsChanged + " user messages");
            for (HubUserMessage hubUserMessage : conveyedItems) {
                checkCancellation();
                hubUserMessage.persistSyncDate(cr, syncContext.getNow());
            }
        }

    }

    @Override
    boolean isFinished() {
        return super.isFinished() && (remainingItems == null || remainingItems.isEmpty());
    }

}
