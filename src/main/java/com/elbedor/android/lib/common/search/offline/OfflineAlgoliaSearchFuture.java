/*
 * Turns a single-search listener callback into a blocking Future. The index calls searchResult,
 * which stores the result under this object's monitor and wakes every waiting thread. Both get
 * variants go through doGet, which waits on the same monitor until the result flag is set or a
 * deadline passes. Cancellation is never reported, so isDone becomes true only after a result
 * arrives.
 */
package com.elbedor.android.lib.common.search.offline;

import com.algolia.search.Index;
import com.algolia.search.IndexListener;
import com.algolia.search.Indexable;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class OfflineAlgoliaSearchFuture<IndexableType extends Indexable> implements IndexListener<IndexableType>, Future<SearchResult<IndexableType>> {

    private SearchResult<IndexableType> mResult;
    /**
     * Set only while holding the monitor and never reset, so once true every later get returns the
     * same result at once.
     */
    private boolean mResultReceived = false;

    @Override
    public synchronized void searchResult(Index<IndexableType> iIndexableTypeIndex, SearchResult<IndexableType> searchResult, SearchQuery searchQuery) {
        mResultReceived = true;
        mResult = searchResult;
        // notifyAll wakes every thread blocked in doGet, not just one.
        this.notifyAll();
    }

    // not used
    @Override
    public void batchSearchResults(Index<IndexableType> indexableTypeIndex, List<SearchResult<IndexableType>> searchResults, List<SearchQuery> searchQueries) {

    }

    //not supported
    @Override
    public void publishChangesResult(Index<IndexableType> iIndexableTypeIndex, String s, boolean b) {}

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public synchronized boolean isDone() {
        return mResultReceived || isCancelled();
    }

    @Override
    public SearchResult<IndexableType> get() throws InterruptedException, ExecutionException {
        try {
            return doGet(null);
        } catch (TimeoutException e) {
            // With a null timeout, doGet returns only after the result flag is set, so
            // TimeoutException cannot arise on this path.
            throw new AssertionError(e);
        }
    }

    @Override
    public SearchResult<IndexableType> get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Truncating conversion means a timeout under one millisecond becomes zero and times out
        // at once unless a result has arrived.
        return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    private synchronized SearchResult<IndexableType> doGet(Long timeoutMsecs) throws InterruptedException, ExecutionException, TimeoutException {
        // The deadline is fixed once, so repeated waits after early wakeups share one end time.
        // With no timeout the zero is never read.
        long deadline = timeoutMsecs == null ? 0 : System.currentTimeMillis() + timeoutMsecs;
        while (!mResultReceived) {
            if (timeoutMsecs == null) {
                this.wait(0);
            } else {
                // Example: a 1000 ms timeout started at time T gives a deadline of T+1000. A
                // wakeup at T+300 leaves 700 ms to wait.
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    break;
                }
                this.wait(remaining);
            }
        }
        if (!mResultReceived) {
            throw new TimeoutException();
        }
        return mResult;
    }

    @Override
    public boolean isCancelled() {
        //not supported
        return false;
    }

}
