package com.elbedor.android.lib.hub.sync.hub.callables;

import android.util.LongSparseArray;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.entities.HubError;
import com.elbedor.android.lib.hub.entities.HubMeta;
import com.elbedor.android.lib.hub.requests.ElbedorHubRequest;
import com.elbedor.android.lib.hub.responses.ElbedorHubResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;

import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Base class for paginated upsync implementations whose items reference places by unique id.
 * 
 * If the Hub reports unique ids it does not know (error code 100), the affected items of the last page are put back 
 *   into the remaining items, the unknown places are upsynced, and another request cycle is run. This repeats until 
 *   no unknown unique ids are reported anymore.
 *   
 * @see #preProcessResponse(ElbedorHubResponse)
 * @see #setLastPage(LongSparseArray)
 * @see #addToRemainingItems(Object)
 *
 * @param <RequestType> The Request type that will be called by the implementing class.
 * @param <ResponseType> The Response type that this call() will deal with.
 * @param <ItemType> The localizable (stored) type that this call() will processes for upsyncing.
 */
abstract class UniqueIdUpSyncCallable<RequestType extends ElbedorHubRequest, ResponseType extends ElbedorHubResponse, ItemType> extends HubSyncCallable<RequestType, ResponseType> {
    /** Whether the most recent response reported no unknown unique ids. */
    private boolean finished;
    /** The most recent pagination result of ItemType localized items identified by LongSparseArray slots using 
     *   their unique id. */
    private LongSparseArray<ItemType> lastPageByUniqueId;

    UniqueIdUpSyncCallable(SyncContext syncContext) {
        super(syncContext);
        // Starts true so a run without an error code 100 ends by the base rules alone.
        finished = true;
    }

    /**
     * To be called from the implementing object's getRequest() when processing the paged item collection and 
     *   ItemType identification by unique id.
     * @param lastPage The most recent page's identified items.
     */
    void setLastPage(LongSparseArray<ItemType> lastPage) {
        lastPageByUniqueId = lastPage;
    }

    /**
     * Overridden callback to detect the API response errors for unique ids that are unknown to the Hub. The items 
     *   of the last page with these unique ids are put back into the remaining items, the unknown places are 
     *   upsynced, and finished is set to false so that another request cycle is run.
     */
    @Override
    void preProcessResponse(ResponseType response) throws Exception {
        super.preProcessResponse(response);

        // Reset per response so only the latest response can request another pass.
        finished = true;

        Collection<HubError> errors = response.getErrors();
        if (errors != null) {

            for (HubError error : errors) {
                HubMeta meta = error != null ? error.getMeta() : null;
                Collection<Long> foreignIds = meta != null ? meta.getUnknownUniqueIds() : null;
                // Here error is non-null, since meta was read from it. Only code "100" with a
                // non-empty id list triggers the put-back.
                if (foreignIds != null && !foreignIds.isEmpty() && error.getCode().equals("100")) {

                    // Without a page map nothing is put back, but the places are still upsynced
                    // and another pass still runs.
                    if (lastPageByUniqueId != null) {
                        for (Long id : foreignIds) {
                            checkCancellation();
                            if (id != null) {
                                // Ids absent from the map are ignored, e.g. items that had no
                                // unique id when the page was cut.
                                ItemType item = lastPageByUniqueId.get(id);
                                if (item != null)
                                    addToRemainingItems(item);
                            }
                        }
                    }

                    checkCancellation();

                    finished = false;

	                Logger.v("UniqueIdUpSyncCallable.preProcessResponse(" + syncContext.getLogToken() + ")", "Found " + foreignIds.size() + " unknown uniqueIds, upsyncing...");
                    // Runs synchronously, so the places reach the Hub before the next getRequest()
                    // resends the put-back items. Its time is added to this callable's postprocess
                    // time, and each matching error starts its own places upsync.
                    Callable<Void> upSyncPlaces = new UpSyncPlacesCallable(syncContext, foreignIds);
                    upSyncPlaces.call();
                }
            }
        }
    }

    /**
     * Overridden to run another pass when the last response reported unknown unique ids.
     * 
     * @see #preProcessResponse(ElbedorHubResponse) 
     * 
     * @return false if another pass is needed, else the super implementation's return.
     */
    @Override
    boolean isFinished() {
        // Both the base criterion and the unknown-id check must allow termination.
        return super.isFinished() && finished;
    }

    /**
     * Puts an item of the last page back into the remaining items, so that it is upsynced again in a following 
     *   request cycle.
     *   
     * @param item The item to upsync again.
     */
    abstract void addToRemainingItems(ItemType item);
}
