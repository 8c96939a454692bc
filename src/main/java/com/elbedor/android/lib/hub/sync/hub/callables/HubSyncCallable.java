package com.elbedor.android.lib.hub.sync.hub.callables;

import android.content.ContentResolver;
import android.net.Uri;

import bolts.CancellationToken;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.ElbedorHubRequest;
import com.elbedor.android.lib.hub.responses.ElbedorHubResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.elbedor.android.lib.hub.sync.exceptions.HubSyncAuthException;
import com.elbedor.android.lib.hub.sync.exceptions.HubSyncClientException;
import com.elbedor.android.lib.hub.sync.exceptions.HubSyncException;
import com.elbedor.android.lib.hub.sync.exceptions.HubSyncNoConnectionException;
import com.elbedor.android.lib.hub.sync.exceptions.HubSyncServerException;
import com.elbedor.android.lib.hub.sync.exceptions.HubSyncTimeoutException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

/**
 * Base class for classes that implement a set of REST queries, containing logic to let the queries run in sequence 
 *   even when the requested result is paginated. 
 * The call() method reads a local dataset, calls a REST method, and handles the response by storing it locally.
 * The request is executed asynchronously, providing a Future object to get the response. 
 * 
 * The abstract methods are intended for implementations to customize the API request, which may depend on the results 
 * of previous flow steps, the amount of processed items from a local dataset, or other parameters.
 * 
 * @see #call()
 * @see #getRequest(RequestFuture, boolean, int)
 * @see #onResponse(ElbedorHubResponse)
 *
 * @param <RequestType> The Request type that will be called by the implementing class.
 * @param <ResponseType> The Response type that this call() will deal with.
 */
public abstract class HubSyncCallable<RequestType extends ElbedorHubRequest, ResponseType extends ElbedorHubResponse> implements Callable<Void> {
    /** Content Resolver instance for database access. */
    final ContentResolver cr;
    /** SyncContext containing the parameters of this sync run. */
    final SyncContext syncContext;
    /** CancellationToken to allow external cancellation requests. */
    final CancellationToken ct;

    /** The most recent response instance received from the internal API queries. */
    private ResponseType lastReponse;
    /** The accumulated time spent building requests, in milliseconds. */
    private long preprocessTime;
    /** The total accumulated network time used for API requests, in milliseconds. */
    private long networkTime;
    /** The accumulated response processing time, in milliseconds. */
    private long postprocessTime;
    /** The count of paginated requests made. */
    private int requestCount;
    /** The number of affected local rows. */
    int rowsChanged;

    /**
     * Constructor.
     * @param syncContext The SyncContext containing the parameters of this sync run.
     */
    HubSyncCallable(SyncContext syncContext) {
        this.syncContext = syncContext;
        this.cr = syncContext.getSyncAdapter().getContentResolver();
        this.ct = syncContext.getCancellationToken();
        this.rowsChanged = 0;
        this.preprocessTime = 0;
        this.networkTime = 0;
        this.postprocessTime = 0;
        this.requestCount = 0;
        this.lastReponse = null;
    }

    /**
     * Implements the self-paginating API queries.
     * 
     * Using {@link #getRequest(RequestFuture, boolean, int)}, the implementation prepares the request. When the 
     *   response is received through the future, it is passed for further processing to 
     *   {@link #onResponse(ElbedorHubResponse)}.
     * 
     * Before that, {@link #preProcessResponse(ElbedorHubResponse)} is executed. This can be used to access 
     *   this response object outside of onResponse() - e.g. to generate the following request in 
     *   {@link #getRequest(RequestFuture, boolean, int)}.
     * 
     * All performance-relevant methods are timed and summed up for later analysis: this.preprocessTime for 
     *   getRequest(), this.networkTime for the network api call itself, and this.postprocessTime for 
     *   onResponse()/preProcessResponse().
     * 
     * Implementing classes can rely on the following to customize their runs:
     * - The number of requests completed so far is passed to getRequest().
     * - isFinished() is overridable to customize the termination criterion.
     * - checkCancellation() is called between the steps and may be called within logic method implementations.
     * - this.rowsChanged is to be incremented with every locally changed row - may or may not be used.
     * - Using addTouchedContentUri(), implementing classes may add content URIs that were touched in the run.
     * 
     * If the run is cancelled, a CancellationException will be thrown, otherwise the volley error found in the 
     *   cause chain of a failure, or the failure itself, is thrown.
     * 
     * @see #getRequest(RequestFuture, boolean, int)
     * @see #onResponse(ElbedorHubResponse)
     * @see #preProcessResponse(ElbedorHubResponse)
     * @see #isFinished()
     * 
     * @return Always null.
     * @throws Exception The volley error found in the cause chain of a failure, otherwise the failure itself. If 
     *                    the run was cancelled, a CancellationException is thrown.
     */
    public Void call() throws Exception {
        // The log and failure messages report the total elapsed time, then the
        // preprocess/network/postprocess sums in ms. For example, "failed X after 1200ms
        // (40ms/1000ms/160ms)".
        String typeName = this.getClass().getSimpleName();
	    Logger.d("HubSyncCallable.call(" + syncContext.getLogToken() + ")", "starting " + typeName);
        long now = System.currentTimeMillis();
        RequestType request;
        Map<String, Object> pageParams;

        try{
            do {
                this.checkCancellation();
                // Next-page parameters come only from the previous response. They are null on the
                // first cycle and when that response has no further page, so the request is then
                // built fresh with isPaginating false.
                pageParams = lastReponse != null ? this.lastReponse.getNextPageGetParams() : null;

                RequestFuture<ResponseType> fut = RequestFuture.newFuture();
                // requestCount is the sum of page counts reported by earlier requests, not the
                // number of loop cycles.
                request = timedGetRequest(fut, pageParams != null, requestCount);

                this.checkCancellation();
                if (request != null) {
                    request.setExpectedUserId(syncContext.getUserId());
                    // Internal paging is off so every page returns through this loop and gets its
                    // own preProcessResponse/onResponse pass.
                    request.setHandlePagingInternally(false);

                    if (pageParams != null) {
                        request.setPaginationParams(pageParams);
                    }

                    // The query is asynchronous; the future completes when the response or an
                    // error arrives.
                    ElbedorHub.getInstance(syncContext.getSyncAdapter().getContext()).query(request);

                    // The previous response is processed only after the next request is queued, so
                    // local processing overlaps the network round trip. onResponse for response N
                    // therefore runs while request N+1 is in flight, and subclasses pairing
                    // responses with pages must keep FIFO order.
                    if (lastReponse != null) {
                        this.timedOnResponse(lastReponse);
                    }

                    // Interrupts are swallowed and the wait is retried. get() has no timeout, so a
                    // cancellation request is noticed only after the future completes or the
                    // thread is interrupted.
                    do {
                        try {
                            this.checkCancellation();
                            lastReponse = fut.get();
                            break;
                        } catch (InterruptedException ex) {
                            //retry
                        }
                    } while (true);

                    // Counts pages as reported by the request.
                    requestCount += request.getPageCount();
                    networkTime += request.getNetworkTimeMS();

                    // A null response skips preprocessing, and the default isFinished() then ends
                    // the loop.
                    if(lastReponse != null) {
                        this.timedPreprocessResponse(lastReponse);
                    }
                }
            } while (!this.isFinished());
            // The final response has no following request to overlap with, so it is processed
            // here. If the last cycle built no request, this is the response of the most recent
            // cycle that did.
            if (lastReponse != null) {
                this.timedOnResponse(lastReponse);
            }
        } catch (CancellationException ex ){

            // CancellationException is a RuntimeException, so this catch must stay before the
            // generic one. It is rethrown unchanged and not sent to tracking.
            Logger.w("HubSyncCallable.call(" + syncContext.getLogToken() + ")", "cancelled " + typeName + " after " + (System.currentTimeMillis() - now) + "ms ("+this.preprocessTime+"ms/"+this.networkTime+"ms/"+this.postprocessTime+"ms).");
            throw ex;
        } catch (Exception e) {
            // RequestFuture.get() wraps Volley failures in an ExecutionException. Unwrapping lets
            // the classification below and the caller see the VolleyError, so the exception
            // rethrown may differ from the one caught.
            e = this.findVolleyError(e);

            String detail = "";
            // Network time and the status/body detail are only available when the server answered;
            // the body is decoded as UTF-8 for the log.
            if(e instanceof VolleyError && ((VolleyError)e).networkResponse != null){
                networkTime += ((VolleyError)e).getNetworkTimeMs();
                detail = "\nResponseCode: "+(((VolleyError)e).networkResponse.statusCode)+", Body:\n"+new String(((VolleyError)e).networkResponse.data, "UTF-8");
            }

            String message = "failed " + typeName + " after " + (System.currentTimeMillis() - now) + "ms ("+this.preprocessTime+"ms/"+this.networkTime+"ms/"+this.postprocessTime+"ms)." + detail;

			// In Volley, ClientError extends ServerError, so it must be tested first or 4xx
			// failures would be tracked as server exceptions.
			if (e instanceof ClientError) {
				TrackingManager.getInstance().logException(new HubSyncClientException(message, e));
			} else if (e instanceof ServerError) {
				TrackingManager.getInstance().logException(new HubSyncServerException(message, e));
			} else if (e instanceof AuthFailureError) {
				TrackingManager.getInstance().logException(new HubSyncAuthException(message, e));
			} else if (e instanceof NoConnectionError) {
				TrackingManager.getInstance().logException(new HubSyncNoConnectionException(message, e));
			} else if (e instanceof TimeoutError) {
				TrackingManager.getInstance().logException(new HubSyncTimeoutException(message, e));
			} else {
				TrackingManager.getInstance().logException(new HubSyncException(message, e));
			}

	        Logger.e("HubSyncCallable.call(" + syncContext.getLogToken() + ")", message, e);
	        throw e;
        }

        // Zero means no cycle produced a request with counted pages, e.g. getRequest() returned
        // null on the first cycle.
        if(requestCount == 0) {
	        Logger.d("HubSyncCallable.call(" + syncContext.getLogToken() + ")", "finished " + typeName + " after " + (System.currentTimeMillis() - now) + "ms (" + this.preprocessTime + "ms/" + this.networkTime + "ms/" + this.postprocessTime + "ms): Nothing to do");
        } else {
	        Logger.d("HubSyncCallable.call(" + syncContext.getLogToken() + ")", "finished " + typeName + " after " + (System.currentTimeMillis() - now) + "ms (" + this.preprocessTime + "ms/" + this.networkTime + "ms/" + this.postprocessTime + "ms): Requests: " + requestCount + ", Rows changed: " + rowsChanged);
        }
        return null;
    }

    /**
     * Each wrapper checks cancellation before starting its clock, so a cancelled run does no
     * further work there. Times are wall-clock milliseconds summed per bucket.
     */
    private void timedPreprocessResponse(ResponseType response) throws Exception { checkCancellation(); long then = System.currentTimeMillis(); preProcessResponse(response); postprocessTime += System.currentTimeMillis() - then; }
    private RequestType timedGetRequest(RequestFuture<ResponseType> fut, boolean isPaginating, int requestCount) { checkCancellation(); long then = System.currentTimeMillis(); RequestType request = getRequest(fut, isPaginating, requestCount); preprocessTime += System.currentTimeMillis() - then; return request;}
    private void timedOnResponse(ResponseType response) throws Exception { checkCancellation(); long then = System.currentTimeMillis(); onResponse(response); postprocessTime += System.currentTimeMillis() - then; }

    /**
     * This method is called before each query to build the request. The returned request then gets the expected 
     *   user id, internal paging disabled and, when paginating, the next page parameters set before it is queried 
     *   via ElbedorHub. Returning null skips the query for this cycle.
     * 
     * @param futResponse A pre-generated future to be used within the limits of the request.
     * @param isPaginating Whether this is another paginated request that leads to a following response.
     * @param pageCount The number of requests completed so far.
     * @return A prepared request object to be queried via ElbedorHub, with the given ResponseFuture attached.
     */
    abstract RequestType getRequest(RequestFuture<ResponseType> futResponse, boolean isPaginating, int pageCount);

    /**
     * This method is called right after each response is received, before onResponse() is called for it. It can 
     *   be used to inspect the response, e.g. to calculate data needed for following queries. Does nothing by 
     *   default.
     */
    void preProcessResponse(ResponseType response) throws Exception {}

    /**
     * This method is called for each received response, once the following request has been queued or the call 
     *   chain has finished.
     *   
     * @param response The received response.
     */
    abstract void onResponse(ResponseType response) throws Exception;

    /**
     * This method should decide whether the next request cycle shall be run - this method is evaluated after each 
     *   request cycle. It defaults to the following logic:
     *   
     *   isFinished ::= (lastResponse == null || lastResponse.getNextPageGetParams() == null)
     *   
     * @return true if the call chain shall terminate, false to run again.
     */
    boolean isFinished() {
        // Without an override, a single response without next-page parameters ends the run, as
        // does a cycle that never produced a response.
        return (lastReponse == null || lastReponse.getNextPageGetParams() == null);
    }

    /**
     * Adds a root content URI whose associated dataset has been touched during this sync run to the SyncContext.
     *   
     * @param uri The URI that has received a change.
     * @throws IllegalArgumentException If the URI is not a root content URI.
     */
    void addTouchedContentUri(Uri uri) {
        if (uri.getPathSegments().size() > 1)
            throw new IllegalArgumentException("Only root content URIs may be added to the touchedContentURIs! Tried to add " + uri);
        this.syncContext.addContentUri(uri);
    }

    /**
     * Utility method to check if the between-request logic should be aborted. Should be called at intermediate 
     *   points in these methods to be able to react faster to cancellation events. 
     *   
     * @throws CancellationException If the cancellation token requests cancellation.
     */
    void checkCancellation() {
        // A null token means the run can never be cancelled.
        if(ct != null && ct.isCancellationRequested())
            throw new CancellationException();
    }

    private Exception findVolleyError(Exception e) {
        Throwable t = e;

        // Stops at the first VolleyError in the cause chain, or at the end of the chain where
        // getCause() is null.
        while(!(t instanceof VolleyError) && t.getCause()!=null){
            t = t.getCause();
        }

        // Falls back to the exception as caught when no VolleyError is found.
        return t instanceof VolleyError ? (VolleyError)t : e;
    }
    
    
    /**
     * This utility method takes elements from a large Collection, up to the amount of a specified pageSize, and 
     *   puts them in a separate (output) Collection before returning a "rest" Collection containing the exceeding 
     *   elements. When the method is run through multiple times, the source collection will decrease in size with 
     *   each iteration, so that the call fulfills the requirements to serve a pagination loop.
     *   
     * @param localCollection The source Collection to take elements from. It is cleared if it holds no more than 
     *   pageSize elements, otherwise it is left unchanged.
     * @param outCollection The output Collection which receives up to pageSize elements of the local Collection.
     * @param pageSize The desired page/chunk size.
     * @return The emptied local Collection if it held no more than pageSize elements, otherwise a new Collection 
     *   containing all elements beyond the first pageSize ones.
     *   
     * @param <ItemType> A abstract type describing the content of the large source collection that should be 
     *   split into multiple (consecutive) partial ones.
     */
    <ItemType> Collection<ItemType> paginate(Collection<ItemType> localCollection, Collection<ItemType> outCollection, int pageSize) {
        Collection<ItemType> remainingItems;
        // Example with pageSize 200: 450 items give 200 out and 250 remaining, then 200 and 50.
        // The final 50 take the else branch.
        if (localCollection.size() > pageSize) {
            // The source is left untouched in this branch, so callers must continue with the
            // returned collection.
            remainingItems = new ArrayList<>(Math.max(0, localCollection.size() - pageSize));

            int i=0;
            for (ItemType item : localCollection) {
                // Checked per item because upsync collections can be large.
                checkCancellation();
                if (i++ < pageSize)
                    outCollection.add(item);
                else
                    remainingItems.add(item);
            }
        } else {
            // The caller's own collection is returned, now empty, so items added to it later (e.g.
            // by addToRemainingItems) stay visible through the returned reference.
            remainingItems = localCollection;
            outCollection.addAll(localCollection);
            localCollection.clear();
        }
        return remainingItems;
    }
}
