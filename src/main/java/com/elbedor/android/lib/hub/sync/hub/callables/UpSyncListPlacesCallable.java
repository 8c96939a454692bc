package com.elbedor.android.lib.hub.sync.hub.callables;

import android.content.ContentValues;
import android.util.LongSparseArray;
import android.util.Pair;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.entities.HubListPlace;
import com.elbedor.android.lib.hub.requests.UpsyncListPlacesRequest;
import com.elbedor.android.lib.hub.responses.ListPlacesResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.elbedor.android.lib.poi.entities.Place;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Upsync implementation for local HubListPlaces.
 */
public class UpSyncListPlacesCallable extends UniqueIdUpSyncCallable<UpsyncListPlacesRequest, ListPlacesResponse, HubListPlace> {
	/** The maximum number of items to upsync in one batch / API request. */
    private static final int UPSYNC_PAGE_SIZE = 250;

    /** The entire collection of relevant upsync items in the local database - empty when the upsync finishes. */
    private Collection<HubListPlace> remainingItems;
    /** The (paged) batch that was fetched from the database and is currently processed. */
    private Collection<HubListPlace> lastPage;

    /**
     * Constructor.
     * @param syncContext The SyncContext containing the parameters of this sync run.
     */
    public UpSyncListPlacesCallable(SyncContext syncContext) {
        super(syncContext);
        remainingItems = null;
    }

    /**
     * Selects the next page of local list places that will be upsynced: in the first call, it fetches all upsync items 
     *   from the database to generate the remaining items overall collection. If we are not paginating, a new page
     *   is initialized and filled with items from that items collection according to the predefined page size, using
     *   it to generate a LSA by unique id that lets the base class put back items referencing places unknown to the 
     *   Hub in its preProcessResponse() method.
     *   
     * @param futResponse A pre-generated future to be used within the limits of the request.
     * @param isPaginating Whether this is another paginated request that leads to a following response.
     * @param pageCount The number of requests completed so far.
     * @return A list place upsync request with the page list, or null if there is nothing to upsync.
     */
    @Override UpsyncListPlacesRequest getRequest(RequestFuture<ListPlacesResponse> futResponse, boolean isPaginating, int pageCount) {

        if(remainingItems == null) {
            remainingItems = HubListPlace.queryForUpsync(this.cr);
			// An empty list replaces null so paginate() and addToRemainingItems() always have a
			// collection to work on.
			if(remainingItems == null)
				remainingItems = new ArrayList<>();
        }

        Collection<HubListPlace> page;
        if(isPaginating && lastPage != null)
            page = lastPage;
        else {
            page = new ArrayList<>(UPSYNC_PAGE_SIZE);
            remainingItems = paginate(remainingItems, page, UPSYNC_PAGE_SIZE);
	        // The map is rebuilt only when a fresh page is cut. A continuation reuses the previous
	        // page, so the previous map still matches it.
	        LongSparseArray<HubListPlace> pageSlots = new LongSparseArray<>();
	        for (HubListPlace placeInPage : page) {
		        checkCancellation();
		        Long uniqueId = placeInPage.getUniqueId();
		        // Items without a unique id cannot be found by the base class and are never put
		        // back.
		        if(uniqueId != null)
                	pageSlots.put(uniqueId, placeInPage);
	        }
	        setLastPage(pageSlots);
        }
	    this.lastPage = page;

        if (!page.isEmpty()) {
            checkCancellation();
	        Logger.v("UpSyncListPlacesCallable.getRequest(" + syncContext.getLogToken() + ")", pageCount > 0 ? pageCount + " requests completed so far" : "");
            return new UpsyncListPlacesRequest(page, futResponse, futResponse);
        }
        return null;
    }

    /**
     * Puts a list place back into the remaining items after the base class detected that it references a place 
     *   unknown to the Hub, so that it is upsynced again in a following request cycle.
     *   
     * @param item The item to upsync again.
     */
    @Override void addToRemainingItems(HubListPlace item) {
        // The item goes into the next fresh page and also keeps isFinished() false until it is
        // sent again.
        remainingItems.add(item);
    }

    /**
     * Updates the local counterparts of the returned HubListPlaces and the hub ids of their places.
     *   
     * @param responseContainer The API response to process.
     */
    @Override void onResponse(ListPlacesResponse responseContainer) throws Exception {
        Collection<HubListPlace> listPlaces = responseContainer.getListPlaces();

        if (!listPlaces.isEmpty()) {
            this.rowsChanged += listPlaces.size();
            Logger.v("UpSyncListPlacesCallable.onResponse(" + syncContext.getLogToken() + ")", "upsynced " + this.rowsChanged + " list places");
            
            /* HINT: We could sort the collections and process them in a single run... */
            Map<Pair<Long,Long>, HubListPlace> mapAll = new HashMap<>();
        	// The whole table is loaded on every response. android.util.Pair compares both
        	// members, nulls included, and a duplicate (hubListId, uniqueId) key keeps the last
        	// row read.
        	for (HubListPlace item : HubListPlace.query(this.cr, null, null, null)) {
                checkCancellation();
        		mapAll.put(new Pair<>(item.getHubListId(), item.getUniqueId()), item);
        	}

            for (HubListPlace listPlace : listPlaces) {
	            checkCancellation();
                HubListPlace localListPlace = mapAll.get(new Pair<>(listPlace.getHubListId(), listPlace.getUniqueId()));
                if (localListPlace != null) {
                    
                    //update from response
                    localListPlace.updateFrom(listPlace);
                    ContentValues cv = new ContentValues();
                    // The userId from the response is persisted together with the sync date.
                    cv.put("userId", listPlace.getUserId());
                    localListPlace.persistSyncDate(this.cr, syncContext.getNow(), cv);
                    addTouchedContentUri(localListPlace.getContentUri());

                    //update hubId
                    Long hubPlaceId = localListPlace.getHubPlaceId();
	                // hubPlaceId is read after updateFrom(). It is copied to the referenced Place
	                // only when set and when that Place exists locally.
	                if(hubPlaceId != null) {
                        Place localPlace = localListPlace.getPlace(this.cr);
                        if (localPlace != null) {
                            ContentValues cv3 = new ContentValues();
                            cv3.put("hubId",hubPlaceId);
                            localPlace.persistSyncDate(this.cr, syncContext.getNow(), cv3);
                            addTouchedContentUri(localPlace.getContentUri());
                        }
                    }
                } else {
					// Unmatched items are only logged; rowsChanged has already counted them.
					Logger.e("UpSyncListPlacesCallable.onResponse(" + syncContext.getLogToken() + ")", "could not update local list place from push sync response");
                }
            }
        }
    }

	/**
	 * Considers whether there are any local items remaining to be upsynced.
	 * @return True if no items are remaining and the conditions of the superclass implementation hold. 
	 */
    @Override boolean isFinished() {
        return super.isFinished() && (remainingItems == null || remainingItems.isEmpty());
    }
}
