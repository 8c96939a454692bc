/*
 * Uploads the user tags returned by queryForUpsync in pages of at most 250, building one request
 * per getRequest call, and stamps each tag with the sync time once the server accepts its page.
 * Each page that is sent is queued, and onResponse takes the oldest one, so responses are matched
 * to pages in the order the requests were built.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.entities.HubUserTag;
import com.elbedor.android.lib.hub.requests.UpsyncUserTagsRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

public class UpSyncUserTagsCallable extends HubSyncCallable<UpsyncUserTagsRequest, EmptyHubResponse> {

    private static final int UPSYNC_PAGE_SIZE = 250;

    /**
     * Stays null until the first getRequest loads the rows, and isFinished treats null the same as
     * empty.
     */
    private Collection<HubUserTag> remainingItems = null;
    private Queue<Collection<HubUserTag>> pages;
    private Collection<HubUserTag> lastPage;

    public UpSyncUserTagsCallable(SyncContext syncContext) {
        super(syncContext);
        pages = new LinkedList<>();
    }

    @Override
    UpsyncUserTagsRequest getRequest(RequestFuture<EmptyHubResponse> callback, boolean did204LastTime, int requestsSoFar) {
        if (remainingItems == null) {
            remainingItems = HubUserTag.queryForUpsync(cr);
            if (remainingItems == null) {
                remainingItems = new ArrayList<HubUserTag>();
            }
        }
        Collection<HubUserTag> page;
        // After a 204 the previous page is sent again unchanged, and the remainder is left as it
        // is.
        if (did204LastTime && lastPage != null) {
            page = lastPage;
        } else {
            // paginate fills page from remainingItems, and its return value becomes the new
            // remainder.
            page = new ArrayList<>(UPSYNC_PAGE_SIZE);
            remainingItems = paginate(remainingItems, page, UPSYNC_PAGE_SIZE);
        }

        lastPage = page;
        if (!page.isEmpty()) {
            checkCancellation();
            Logger.v("UpSyncUserTagsCallable.getRequest(" + syncContext.getLogToken() + ")", requestsSoFar > 0 ? ", " + requestsSoFar + " requests so far" : "");
            pages.add(page);
            return new UpsyncUserTagsRequest(page, callback, callback);
        } else {
            // Once a page comes out empty, no request is built and null is returned.
            return null;
        }
    }

    @Override
    void onResponse(EmptyHubResponse response) {
        Collection<HubUserTag> page = pages.poll();
        if (!page.isEmpty()) {
            this.rowsChanged += page.size();
            Logger.v("UpSyncUserTagsCallable.onResponse(" + syncContext.getLogToken() + ")", "upsynced " + this.rowsChanged + " user tags");
            for (HubUserTag u : page) {
                checkCancellation();
                u.persistSyncDate(cr, syncContext.getNow());
            }
        }
    }

    @Override
    boolean isFinished() {
        // The task is finished only when the base class reports finished and the remainder is
        // drained or was never loaded.
        return super.isFinished() && (remainingItems == null || remainingItems.isEmpty());
    }
}
