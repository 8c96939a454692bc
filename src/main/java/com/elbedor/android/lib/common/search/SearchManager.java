/*
 * Runs searches on a shared thread pool by racing an online search against an offline one and
 * delivering one outcome to a listener on the UI thread. search(query, listener) starts both Bolts
 * tasks, plus a timer task under the prefer-online strategy, waits for the first to finish and
 * passes it to a strategy continuation that either picks a task or keeps waiting. The chosen
 * task's outcome then goes through SearchResultContinuation to the listener. Every task and
 * continuation in the chain shares the returned CancellationTokenSource, so cancelling it stops
 * the remaining steps and the listener is not called. The pool and the Places API client,
 * connected once in the constructor, are also exposed to the search callables.
 */
package com.elbedor.android.lib.common.search;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Pair;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import com.algolia.search.Index;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.concurrency.NamedThreadFactory;
import com.elbedor.android.lib.common.search.callables.OfflineSearchCallable;
import com.elbedor.android.lib.common.search.callables.OnlineSearchCallable;
import com.elbedor.android.lib.common.search.callables.SearchCallable;
import com.elbedor.android.lib.poi.entities.offlinealgolia.PlaceIndexable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SearchManager {

    /**
     * Created lazily by getInstance on its first call.
     */
    private static SearchManager instance;
    private ContentResolver contentResolver;
    private ConnectivityManager connectivityManager;
    private ExecutorService searchExecutor;
    private GoogleApiClient placesApiClient;

    public static SearchManager getInstance() {
        if (instance == null) {
            instance = new SearchManager();
        }
        return instance;
    }

    private SearchManager() {
        CityMaps2GoApplication application = CityMaps2GoApplication.get();
        contentResolver = application.getContentResolver();
        connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Five core threads take work first; further tasks queue up to 1000, and threads up to 10
        // are added only once the queue is full; past that, CallerRunsPolicy runs the task on the
        // submitting thread instead of rejecting it.
        searchExecutor = new ThreadPoolExecutor(
                /* corePoolSize */ 5,
                /* maximumPoolSize */ 10,
                /* keepAliveTime */ 120,
                /* unit */ TimeUnit.SECONDS,
                /* workQueue */ new LinkedBlockingQueue<Runnable>(1000),
                /* threadFactory */ new NamedThreadFactory("search-worker-%1$d"),
                /* handler */ new ThreadPoolExecutor.CallerRunsPolicy());
        // Connected once here and shared by every online search for the singleton's lifetime.
        placesApiClient = new GoogleApiClient.Builder(application).addApi(Places.GEO_DATA_API).build();
        placesApiClient.connect();
    }

    /**
     * The same pool runs the searches, the timer and the strategy continuations, so callables that
     * submit work to it compete with them for threads.
     */
    public ExecutorService getSearchExecutor() {
        return searchExecutor;
    }

    public GoogleApiClient getPlacesApiClient() {
        return placesApiClient;
    }

    public CancellationTokenSource search(ElbedorSearchQuery searchQuery, SearchResultListener listener) {
        CancellationTokenSource cts = new CancellationTokenSource();
        Task<ElbedorSearchResult> onlineTask;
        // When the device is offline the online task is created already faulted, so the strategies
        // treat online as failed and fall back to the offline result.
        if (DeviceHelper.isOnline(connectivityManager.getActiveNetworkInfo())) {
            onlineTask = Task.call(new OnlineSearchCallable(
                    searchQuery,
                    /* contentResolver */ contentResolver,
                    /* cancellationToken */ cts.getToken(),
                    /* placesApiClient */ placesApiClient,
                    /* executorService */ searchExecutor
            ), /* executor */ searchExecutor, /* cancellationToken */ cts.getToken());
        }
        else {
            onlineTask = Task.forError(new IOException("Device offline"));
        }
        // The offline search always runs, whatever the connectivity or strategy.
        Task<ElbedorSearchResult> offlineTask = Task.call(new OfflineSearchCallable(
                searchQuery,
                /* contentResolver */ contentResolver,
                /* cancellationToken */cts.getToken()
        ), /* executor */searchExecutor, /* cancellationToken */cts.getToken());
        SearchStrategy<ElbedorSearchResult> searchStrategy;
        Task<ElbedorSearchResult> onlineTimeoutTask = null;
        switch (searchQuery.getSearchStrategy()) {
            case FIRST_COME_FIRST_SERVE:
                searchStrategy = new FirstComeFirstServeStrategy<>(/* onlineTask */onlineTask, /* offlineTask */ offlineTask);
                break;
            default:
                Long preferOnlineTimeLimit = searchQuery.getPreferOnlineTimeLimit();
                // With a limit, the timer task faults with TimeoutException once the limit has
                // passed; without one, an already completed null result tells the strategy to wait
                // only for online.
                if (preferOnlineTimeLimit != null) {
                    onlineTimeoutTask = Task.call(new TimeoutCallable<ElbedorSearchResult>(
                            /* timeLimit */ preferOnlineTimeLimit,
                            /* cancellationToken */cts.getToken()
                    ), /* executor */ searchExecutor, /* cancellationToken */cts.getToken());
                }
                else {
                    onlineTimeoutTask = Task.forResult(null);
                }
                searchStrategy = new PreferOnlineUntilTimeoutStrategy<>(
                        /* executorService */ searchExecutor,
                        /* cancellationTokenSource */ cts,
                        /* onlineTask */ onlineTask,
                        /* offlineTask */ offlineTask,
                        /* onlineTimeoutTask */ onlineTimeoutTask
                );
                break;
        }
        // The timer task joins the race only under the prefer-online strategy; for
        // first-come-first-serve it stays null.
        List<Task<ElbedorSearchResult>> searchTasks = new ArrayList<>();
        searchTasks.add(onlineTask);
        searchTasks.add(offlineTask);
        if (onlineTimeoutTask != null) {
            searchTasks.add(onlineTimeoutTask);
        }
        // whenAnyResult completes with whichever task finished first, the strategy returns the
        // task whose outcome becomes the search result, and the last step runs on the UI thread,
        // so listener callbacks arrive there.
        Task.whenAnyResult(searchTasks)
                .continueWithTask(searchStrategy, /* executor */searchExecutor, /* cancellationToken */cts.getToken())
                .continueWith(new SearchResultContinuation(listener), /* executor */Task.UI_THREAD_EXECUTOR, /* cancellationToken */cts.getToken()).makeVoid();
        return cts;
    }

    public CancellationTokenSource search(SearchCallable callable, SearchResultListener listener) {
        CancellationTokenSource cts = new CancellationTokenSource();
        // The token is set before submission, so the callable can check it from its first line;
        // this path runs a single callable with no racing.
        callable.setCancellationToken(cts.getToken());
        Task.call(callable,  /* executor */searchExecutor, /* cancellationToken */cts.getToken()).continueWith(new SearchResultContinuation(listener), /* executor */Task.UI_THREAD_EXECUTOR, /* cancellationToken */cts.getToken());
        return cts;
    }

    public ElbedorSearchQuery.SearchLanguage getSearchLanguage(ElbedorSearchQuery.SearchContext searchContext, int mapId) {
        OfflineAlgoliaManager algoliaManager = OfflineAlgoliaManager.getInstance();
        // The search context acts as the cache key in OfflineAlgoliaManager, so repeated calls
        // reuse the index opened for that context; EN is the fallback when the map has no usable
        // index.
        Pair<Index<PlaceIndexable>, String> indexAndLanguage = algoliaManager.getSearchIndex(mapId, searchContext);

        if (indexAndLanguage == null) {
            return ElbedorSearchQuery.SearchLanguage.EN;
        }
        else {
            return ElbedorSearchQuery.SearchLanguage.fromString(indexAndLanguage.second);
        }
    }

    /**
     * Callable that only waits: it never returns a value and ends by throwing TimeoutException,
     * which faults its task and tells the strategy the online grace period is over.
     */
    private static class TimeoutCallable<ReturnType> implements Callable<ReturnType> {

        private long timeLimit;
        private CancellationToken cancellationToken;

        private TimeoutCallable(long timeLimit, CancellationToken cancellationToken) {
            this.timeLimit = timeLimit;
            this.cancellationToken = cancellationToken;
        }

        @Override
        public ReturnType call() throws Exception {
            long target = System.currentTimeMillis() + timeLimit;
            do {
                try {
                    if (cancellationToken.isCancellationRequested()) {
                        // Bolts treats a CancellationException thrown by a callable as
                        // cancellation of its task rather than a fault.
                        throw new CancellationException();
                    }
                    // Each round sleeps at least 250 ms, so a 100 ms limit still waits about 250
                    // ms: after one sleep the remaining time is 100 - 250 = -150 and the loop
                    // exits. Interrupts are ignored, and the loop re-checks cancellation and the
                    // remaining time.
                    Thread.sleep(Math.max(timeLimit, 250));
                }
                catch (InterruptedException ignore) {
                }
                // The remaining time is recomputed from the fixed target, so an early wake-up only
                // leads to another round.
                timeLimit = target - System.currentTimeMillis();
            } while (timeLimit > 0);
            throw new TimeoutException();
        }
    }

    private static class SearchResultContinuation implements Continuation<ElbedorSearchResult, Void> {

        private SearchResultListener listener;

        private SearchResultContinuation(SearchResultListener listener) {
            this.listener = listener;
        }

        @Override
        public Void then(Task<ElbedorSearchResult> task) throws Exception {
            // With a null listener the search runs without reporting anything.
            if (listener != null) {
                if (task.isFaulted()) {
                    Exception error = task.getError();
                    listener.onError(error);
                }
                else if (task.isCancelled()) {
                    Logger.v("SearchResultContinuation.then", "Search cancelled.");
                }
                else {
                    ElbedorSearchResult result = task.getResult();
                    listener.onResult(result);
                }
            }
            return null;
        }
    }

    /**
     * Base type for continuations that receive the first finished task from whenAnyResult and
     * return the task whose outcome becomes the search result.
     */
    private static abstract class SearchStrategy<ResultType> implements Continuation<Task<ResultType>, Task<ResultType>> {

    }

    /**
     * Takes whichever of online and offline finishes first, unless that one faulted; then the
     * other task is returned, and its outcome, including its own error, reaches the listener.
     */
    private static class FirstComeFirstServeStrategy<ResultType> extends SearchStrategy<ResultType> {

        final Task<ResultType> onlineTask;
        final Task<ResultType> offlineTask;

        private FirstComeFirstServeStrategy(Task<ResultType> onlineTask, Task<ResultType> offlineTask) {
            this.onlineTask = onlineTask;
            this.offlineTask = offlineTask;
        }

        @Override
        public Task<ResultType> then(Task<Task<ResultType>> task) throws Exception {
            if (task.isCancelled()) {
                return Task.cancelled();
            }
            Task<ResultType> firstFinished = task.getResult();
            if (firstFinished == onlineTask) {
                if (firstFinished.isFaulted()) {
                    Logger.v("FirstComeFirstServeStrategy.then", "online faulted, returning offline");
                    return offlineTask;
                }
                else {
                    Logger.v("FirstComeFirstServeStrategy.then", "online completed: " + firstFinished.getResult() + ", returning online");
                    return onlineTask;
                }
            }
            else if (firstFinished == offlineTask) {
                if (firstFinished.isFaulted()) {
                    Logger.v("FirstComeFirstServeStrategy.then", "offline faulted, returning online");
                    return onlineTask;
                }
                else {
                    Logger.v("FirstComeFirstServeStrategy.then", "offline completed: " + firstFinished.getResult() + ", returning offline");
                    return offlineTask;
                }
            }
            else {
                // can't happen
                return null;
            }
        }
    }

    /**
     * Prefers the online result: an offline success is held until online finishes or the timer
     * fires, and the strategy re-registers itself on the tasks still pending, so then can run
     * several times for one search.
     */
    private static class PreferOnlineUntilTimeoutStrategy<ResultType> extends SearchStrategy<ResultType> {

        final ExecutorService executorService;
        final CancellationTokenSource cancellationTokenSource;
        final Task<ResultType> onlineTask;
        final Task<ResultType> offlineTask;
        final Task<ResultType> onlineTimoutTask;
        /**
         * Flags carried between those runs; then is synchronized, so runs on different pool
         * threads see each other's updates.
         */
        private boolean onlineReturned = false;
        private boolean offlineReturned = false;
        private boolean offlineSuccess = false;

        private PreferOnlineUntilTimeoutStrategy(ExecutorService executorService, CancellationTokenSource cancellationTokenSource, Task<ResultType> onlineTask, Task<ResultType> offlineTask, Task<ResultType> onlineTimoutTask) {
            this.executorService = executorService;
            this.cancellationTokenSource = cancellationTokenSource;
            this.onlineTask = onlineTask;
            this.offlineTask = offlineTask;
            this.onlineTimoutTask = onlineTimoutTask;
        }

        @Override
        public synchronized Task<ResultType> then(Task<Task<ResultType>> task) throws Exception {
            if (task.isCancelled()) {
                return Task.cancelled();
            }
            Task<ResultType> finished = task.getResult();
            if (finished == onlineTimoutTask) {
                // this is the timeout task completing
                if (finished.isFaulted()) {
                    // timeout task throws TimeoutException
                    if (offlineReturned) {
                        // the offline task is already finished
                        if (offlineSuccess) {
                            // offline search was successful, return it
                            Logger.v("PreferOnlineUntilTimeoutStrategy.then", "timeout faulted, returning offline");
                            return offlineTask;
                        }
                        else {
                            // offline search returned an error, try the online task
                            Logger.v("PreferOnlineUntilTimeoutStrategy.then", "timeout faulted, returning online");
                            return onlineTask;
                        }
                    }
                    else {
                        // offline task not finished, wait for either offline or online to finish
                        Logger.v("PreferOnlineUntilTimeoutStrategy.then", "timeout faulted, waiting for offline/online");
                        // This round drops the timer; if offline then succeeds, the next round
                        // waits on online and the already faulted timer, which ends the wait at
                        // once and leads to the offline result being returned.
                        return
                                Task.whenAnyResult(Arrays.asList(onlineTask, offlineTask))
                                        .continueWithTask(this, executorService, cancellationTokenSource.getToken());
                    }
                }
                else {
                    // timeout task completed without an error (no time limit), wait for the online task
                    Logger.v("PreferOnlineUntilTimeoutStrategy.then", "timeout completed: " + finished.getResult() + ", waiting for online");
                    // With no time limit the offline result is used only when online fails.
                    return
                            Task.whenAnyResult(Collections.singletonList(onlineTask))
                                    .continueWithTask(this, executorService, cancellationTokenSource.getToken());
                }
            }
            else if (finished == onlineTask) {
                // online completed
                onlineReturned = true;
                if (finished.isFaulted()) {
                    // online search error, try to return offline result
                    Logger.v("PreferOnlineUntilTimeoutStrategy.then", "online faulted, returning offline");
                    // If offline has not finished yet, returning it still makes the chain wait for
                    // it.
                    return offlineTask;
                }
                else {
                    // return online result
                    Logger.v("PreferOnlineUntilTimeoutStrategy.then", "online completed: " + finished.getResult() + ", returning online");
                    return onlineTask;
                }
            }
            else if (finished == offlineTask) {
                // offline task completed
                offlineReturned = true;
                if (finished.isFaulted()) {
                    // error in offline search, return the online task
                    Logger.v("PreferOnlineUntilTimeoutStrategy.then", "offline faulted, returning online");
                    return onlineTask;
                }
                else {
                    offlineSuccess = true;
                    if (onlineReturned) {
                        // online already returned before and errored out, returning offline
                        Logger.v("PreferOnlineUntilTimeoutStrategy.then", "offline completed: " + finished.getResult() + ", returning offline.");
                        return finished;
                    }
                    else {
                        // offline search query successful, wait for timeout or online query
                        Logger.v("PreferOnlineUntilTimeoutStrategy.then", "offline completed: " + finished.getResult() + ", waiting for online/timeout.");
                        // Example with a 2000 ms limit: offline succeeds at 300 ms and waits here;
                        // if online answers at 1500 ms its result wins (or offline's, if online
                        // faulted), and if the timer fires first at 2000 ms the stored offline
                        // success is returned.
                        return
                                Task.whenAnyResult(Arrays.asList(onlineTask, onlineTimoutTask))
                                        .continueWithTask(this, executorService, cancellationTokenSource.getToken());
                    }
                }
            }
            else {
                // this cant happen
                return null;
            }
        }
    }
}
