package com.elbedor.android.lib.hub.sync.hub.callables;

import android.content.ContentValues;
import android.util.LongSparseArray;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.requests.UpsyncListsRequest;
import com.elbedor.android.lib.hub.responses.ListsResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Sync implementation for local HubLists.
 */
public class UpSyncListsCallable extends HubSyncCallable<UpsyncListsRequest, ListsResponse> {
	/** The maximum number of items to upsync in one batch / API request. */
    private static final int UPSYNC_PAGE_SIZE = 250;

    /** The entire collection of relevant upsync items in the local database - empty when the upsync finishes. */
    private Collection<HubList> remainingItems = null;
    /** The (paged) batch that was fetched from the database and is currently processed. */
    private Collection<HubList> lastPage;

    /**
     * Constructor.
     * @param syncContext The SyncContext containing the parameters of this sync run.
     */
    public UpSyncListsCallable(SyncContext syncContext) {
        super(syncContext);
    }

    /**
     * Selects the next page of local lists that will be upsynced: in the first call, it fetches all upsync items 
     *   from the database to generate the remaining items overall collection. If we are not paginating, a new page
     *   is initialized and filled with items from that items collection according to the predefined page size.
     *   
     * @param futResponse A pre-generated future to be used within the limits of the request.
     * @param isPaginating Whether this is another paginated request that leads to a following response.
     * @param pageCount The number of requests completed so far.
     * @return A list upsync update request with the page list, or null if there is nothing to upsync.
     */
    @Override UpsyncListsRequest getRequest(RequestFuture<ListsResponse> futResponse, boolean isPaginating, int pageCount) {

        // Queried once per run; later cycles only drain this collection.
        if(this.remainingItems == null)
            this.remainingItems = HubList.queryForUpsync(this.cr);

	    Collection<HubList> page;
	    // A server-paginated continuation resends the same page; the base class adds the next-page
	    // parameters.
	    if (isPaginating && lastPage != null)
	        page = lastPage;
	    else {
	        page = new ArrayList<HubList>(UPSYNC_PAGE_SIZE);
	        remainingItems = paginate(remainingItems, page, UPSYNC_PAGE_SIZE);
	    }
	    lastPage = page;

        if (!page.isEmpty()) {
            checkCancellation();
	        Logger.v("UpSyncListsCallable.getRequest(" + syncContext.getLogToken() + ")", pageCount > 0 ? pageCount + " requests completed so far" : "");
            return new UpsyncListsRequest(page, futResponse, futResponse);
        }
        return null;
    }

    /**
     * Queries the DB to generate a LSA containing all local HubLists keyed by their id, and updates those local 
     *   objects from the server response.
     *   
     *   HINT: While looking up local items via id, this implementation relies on the fact that ids are 
     *   unique in the DB table...
     *   
     * @param responseContainer The API response to process.
     */
    @Override void onResponse(ListsResponse responseContainer) {

        // The whole table is loaded on every response, even an empty one. Response lists are
        // matched by getId(), so the response must carry the local ids; duplicate ids keep the
        // last row read.
        LongSparseArray<HubList> listsByUniqueId = new LongSparseArray<>();
        for (HubList item : HubList.query(this.cr, null, null, null)){
            checkCancellation();
            listsByUniqueId.put(item.getId(), item);
        }

        Collection<HubList> pageResult = responseContainer.getLists();
        if (!pageResult.isEmpty()) {
            // Counts every returned list, including ones with no local match.
            this.rowsChanged += pageResult.size();
            Logger.v("UpSyncListsCallable.onResponse(" + syncContext.getLogToken() + ")", "upsynced "+this.rowsChanged + " lists");

            for (HubList list : pageResult) {
                checkCancellation();
                HubList localList = listsByUniqueId.get(list.getId());
                if (localList != null) {
                    localList.updateFrom(list);

                    // userId and hubId are taken from the response and persisted together with the
                    // sync date.
                    ContentValues cv = new ContentValues();
                    cv.put("userId", list.getUserId());
                    cv.put("hubId", list.getHubId());

                    localList.persistSyncDate(this.cr, syncContext.getNow(), cv);
                    addTouchedContentUri(localList.getContentUri());
                }else{
	                // Unmatched lists are only logged; no local row is written for them.
	                Logger.e("UpSyncListsCallable.onResponse(" + syncContext.getLogToken() + ")", "could not update local list from push sync response");
                }
            }
        }
    }

	/**
	 * Considers whether there are any local items remaining to be upsynced.
	 * @return True if no items are remaining and the conditions of the superclass implementation hold. 
	 */
    @Override boolean isFinished() {
        // Null means the database was never queried, so nothing remains.
        return super.isFinished() && (remainingItems == null || remainingItems.isEmpty());
    }
}
