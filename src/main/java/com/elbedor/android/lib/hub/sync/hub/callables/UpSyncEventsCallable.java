package com.elbedor.android.lib.hub.sync.hub.callables;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.entities.HubEvent;
import com.elbedor.android.lib.hub.entities.HubEventRequestBody;
import com.elbedor.android.lib.hub.requests.SyncHubEventRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Push sync implementation for local HubEvents that sends them to the API, then marks them as deleted locally.
 */
public class UpSyncEventsCallable extends HubSyncCallable<SyncHubEventRequest, EmptyHubResponse> {
	/** The maximum number of items to upsync in one batch / API request. */
    private static final int UPSYNC_PAGE_SIZE = 200;

	/** The (paged) batch that was fetched from the database and is currently processed. */
	private Collection<HubEvent> lastPage;
	/** The entire collection of relevant upsync items in the local database - empty when the upsync finishes. */
	private Collection<HubEvent> remainingItems;
	/** The pages of items that have been sent but whose responses have not been processed yet. */
	private Queue<Collection<HubEvent>> pages;

	/**
	 * Constructor.
	 * @param syncContext The SyncContext containing the parameters of this sync run.
	 */
	public UpSyncEventsCallable(SyncContext syncContext) {
		super(syncContext);
		remainingItems = null;
		// FIFO queue pairing each response with the page it was sent for. The base class processes
		// a response after queuing the next request, so up to two pages can be pending.
		pages = new LinkedList<>();
	}

	/**
	 * Selects the next page of local events that will be upsynced: in the first call, it fetches all upsync items 
	 *   from the database to generate the remaining items overall collection. If we are not paginating, a new page
	 *   is initialized and filled with items from that items collection according to the predefined page size.
	 *   
	 * @param futResponse A pre-generated future to be used within the limits of the request.
	 * @param isPaginating Whether this is another paginated request that leads to a following response.
	 * @param pageCount The number of requests completed so far.
	 * @return A sync update request with the page list, or null if there is nothing to upsync.
	 */
    @Override SyncHubEventRequest getRequest(RequestFuture<EmptyHubResponse> futResponse, boolean isPaginating, int pageCount) {

        // Queried once per run; later cycles only drain this collection.
        if(remainingItems == null)
            remainingItems = HubEvent.queryForUpsync(this.cr);

	    Collection<HubEvent> page;
	    // A server-paginated continuation resends the same page; the base class adds the next-page
	    // parameters.
	    if (isPaginating && lastPage != null)
	        page = lastPage;
	    else {
	        page = new ArrayList<HubEvent>(UPSYNC_PAGE_SIZE);
	        remainingItems = paginate(remainingItems, page, UPSYNC_PAGE_SIZE);
	    }
	    lastPage = page;

        if (!page.isEmpty()) {
            checkCancellation();

	        Logger.v("UpSyncEventsCallable.getRequest(" + syncContext.getLogToken() + ")", pageCount > 0 ? pageCount + " requests completed so far" : "");
	        // Enqueued in send order so that poll() in onResponse() yields the matching page.
	        pages.add(page);
            // The future serves as both success and error listener.
            return new SyncHubEventRequest(new HubEventRequestBody(page, syncContext.getSyncAdapter().getPreferenceHelper().getGoogleAdId()), futResponse, futResponse);
        }
        return null;
    }

	/**
	 * Marks each item of the oldest pending page as deleted, persisting the local item changes to the database.
	 * @param responseContainer The API response to process.
	 */
	@Override void onResponse(EmptyHubResponse responseContainer) throws Exception {
		Collection<HubEvent> page = pages.poll();
		if (!page.isEmpty()) {
			// Counts the items of the sent page, not anything read from the response.
			this.rowsChanged += page.size();
			Logger.v("UpSyncEventsCallable.onResponse(" + syncContext.getLogToken() + ")", "upsynced "+this.rowsChanged + " events");

			for (HubEvent event : page) {
				checkCancellation();
				// Events are flagged as deleted and persisted rather than removed here.
				event.setDeleted(true);
				event.persist(this.cr, syncContext.getNow(), true);
	            addTouchedContentUri(event.getContentUri());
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
