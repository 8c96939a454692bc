/*
 * Turns an index listener callback into a blocking Future for batch searches. The index delivers
 * results to batchSearchResults, which stores them under this object's monitor and wakes every
 * waiting thread. Both get variants go through doGet, which waits on the same monitor until the
 * result flag is set or the timeout runs out. Cancellation is never reported, so isDone becomes
 * true only once results arrive.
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

public class OfflineAlgoliaBatchSearchFuture<IndexableType extends Indexable> implements IndexListener<IndexableType>, Future<List<SearchResult<IndexableType>>> {

    private List<SearchResult<IndexableType>> mResults;
    /**
     * Set only while holding the monitor and never reset, so once true every later get returns at
     * once with the same list.
     */
    private boolean mResultReceived = false;

    @Override
    public synchronized void batchSearchResults(Index<IndexableType> iIndexableTypeIndex, List<SearchResult<IndexableType>> results, List<SearchQuery> queries) {
        mResultReceived = true;
        // The list reference is kept as received.
        mResults = results;
        // notifyAll rather than notify, because several threads may be blocked in doGet at the
        // same time.
        this.notifyAll();
    }

    // not used
    @Override
    public synchronized void searchResult(Index<IndexableType> iIndexableTypeIndex, SearchResult<IndexableType> searchResult, SearchQuery searchQuery) {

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
    public List<SearchResult<IndexableType>> get() throws InterruptedException, ExecutionException {
        try {
            return doGet(null);
        } catch (TimeoutException e) {
            // With a null timeout, doGet leaves its loop only once the result flag is set, so
            // TimeoutException cannot arise on this path.
            throw new AssertionError(e);
        }
    }

    @Override
    public List<SearchResult<IndexableType>> get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Converting to milliseconds truncates, so a timeout under one millisecond becomes zero.
        // Very large values saturate at Long.MAX_VALUE.
        return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    private synchronized List<SearchResult<IndexableType>> doGet(Long timeoutMsecs) throws InterruptedException, ExecutionException, TimeoutException {
        long start = System.currentTimeMillis();
        // The loop re-checks the flag, which also covers spurious wakeups. Example: with a 2000 ms
        // timeout and a wakeup after 500 ms, remaining is 1500 and the thread waits again.
        while (!mResultReceived) {
            if (timeoutMsecs == null) {
                // A wait time of zero means wait until notified, with no time limit.
                this.wait(0);
            } else {
                long remaining = timeoutMsecs - (System.currentTimeMillis() - start);
                // A zero or negative timeout ends up here on the first pass and throws unless
                // results are already in.
                if (remaining <= 0) {
                    break;
                }
                this.wait(remaining);
            }
        }
        if (!mResultReceived) {
            throw new TimeoutException();
        }
        return mResults;
    }

    @Override
    public boolean isCancelled() {
        //not supported
        return false;
    }

}
