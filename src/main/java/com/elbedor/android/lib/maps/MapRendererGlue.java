/*
 * Keeps the Mapbox offline renderer's supplementary databases in step with MapManager's list of
 * renderable maps. A singleton holds the last applied collection. On a "renderableMapsChanged"
 * local broadcast it diffs that collection against a fresh one by merging the two ordered
 * collections, removing maps that are gone and adding new ones. Renderer calls are posted to the
 * main thread and waited on, while the diffing runs on a single worker thread. The style database
 * is added only on the first addMap that finds its map's files present.
 */
package com.elbedor.android.lib.maps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.exceptions.MapboxConfigurationException;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.concurrency.NamedThreadFactory;
import com.elbedor.android.lib.common.helpers.concurrency.SimpleRunnableFuture;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.DownloadedMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MapRendererGlue {

    /**
     * Set after the first style file is added and never reset in this class, so style files of
     * later maps are not added.
     */
    private boolean styleAdded = false;

    /**
     * Last collection applied to the renderer, guarded by renderableMapsLock. The merge assumes it
     * is ordered by DownloadedMap.compareTo in the same way as the fresh collections.
     */
    private Collection<DownloadedMap> renderableMaps;
    private final Object renderableMapsLock = new Object();

    private static MapRendererGlue instance = null;
    private Context ctx;
    private Handler mainThreadHandler;
    private ExecutorService executorService;


    private MapRendererGlue(Context context) {
        this.ctx = context;
        // One thread, a queue of capacity one, and DiscardOldestPolicy allow at most one running
        // task and one pending task. For example, if three broadcasts arrive while a task runs,
        // the second is queued and the third evicts it. Each task reads the renderable maps again
        // when it runs.
        final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(1);
        executorService = new ThreadPoolExecutor(
                1,
                1,
                0, TimeUnit.MILLISECONDS,
                workQueue,
                new NamedThreadFactory("maprendererglue-%1$d"),
                new ThreadPoolExecutor.DiscardOldestPolicy());
        // Used by runSynchronouslyOnMainThread to post renderer calls when the caller is not
        // already on the main thread.
        mainThreadHandler = new Handler(Looper.getMainLooper());

        // when the renderable maps change, merge the current and the fresh ordered collections,
        // removing maps that disappeared from the renderer and adding new ones
        IntentFilter mapFilter = new IntentFilter();
        mapFilter.addAction("renderableMapsChanged");
        // Registered on the context of the first getInstance call, and never unregistered in this
        // class.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Without Mapbox configured the broadcast does nothing, and renderableMaps
                        // keeps its old value.
                        if (isMapboxInitialized()) {
                            Collection<DownloadedMap> freshRenderableMaps = MapManager.getInstance().getRenderableDownloadedMaps();
                            synchronized (renderableMapsLock) {
                                // A broadcast that arrives before addMaps finds null here. It
                                // starts from an empty list, so every fresh map is added.
                                if (renderableMaps == null) {
                                    renderableMaps = new ArrayList<>();
                                }
                                DownloadedMap currentMap = null;
                                Iterator<DownloadedMap> currentIterator = renderableMaps.iterator();
                                if (currentIterator.hasNext()) {
                                    currentMap = currentIterator.next();
                                }
                                DownloadedMap freshMap = null;
                                Iterator<DownloadedMap> freshIterator = freshRenderableMaps.iterator();
                                if (freshIterator.hasNext()) {
                                    freshMap = freshIterator.next();
                                }
                                // Merges two sorted sequences. With current [A,C], fresh [B,C] and
                                // A<B<C: A<B removes A; C vs B adds B and advances fresh; C equals
                                // C, so both advance. The result is A removed, B added and C kept.
                                while (currentMap != null) {
                                    if (freshMap != null) {
                                        int compare = currentMap.compareTo(freshMap);
                                        if (compare < 0) {
                                            removeMap(currentMap);
                                            if (currentIterator.hasNext()) {
                                                currentMap = currentIterator.next();
                                            } else {
                                                currentMap = null;
                                            }
                                        } else {
                                            // The reverse compare separates a fresh map that sorts
                                            // first, which is new and gets added, from an equal
                                            // one, which is kept. In both cases the fresh iterator
                                            // advances.
                                            compare = freshMap.compareTo(currentMap);
                                            if (compare < 0) {
                                                addMap(freshMap);
                                            } else {
                                                if (currentIterator.hasNext()) {
                                                    currentMap = currentIterator.next();
                                                } else {
                                                    currentMap = null;
                                                }
                                            }
                                            if (freshIterator.hasNext()) {
                                                freshMap = freshIterator.next();
                                            } else {
                                                freshMap = null;
                                            }
                                        }
                                    } else {
                                        // The fresh side is exhausted, so every remaining current
                                        // map is removed.
                                        while (currentMap != null) {
                                            removeMap(currentMap);
                                            if (currentIterator.hasNext()) {
                                                currentMap = currentIterator.next();
                                            } else {
                                                currentMap = null;
                                            }
                                        }
                                        break;
                                    }
                                }
                                // Reached once the current side is exhausted; every remaining
                                // fresh map is new and is added.
                                while (freshMap != null) {
                                    addMap(freshMap);
                                    if (freshIterator.hasNext()) {
                                        freshMap = freshIterator.next();
                                    } else {
                                        freshMap = null;
                                    }
                                }
                                // The fresh collection becomes the baseline that the next
                                // broadcast diffs against.
                                renderableMaps = freshRenderableMaps;
                            }
                        }
                        return null;
                    }
                }.executeOnExecutor(executorService);
            }
        }, mapFilter);
    }

    /**
     * Lazy singleton. Only the first caller's context is kept, and later contexts are ignored.
     */
    public static MapRendererGlue getInstance(Context context) {
        if (instance == null) {
            instance = new MapRendererGlue(context);
        }
        return instance;
    }

    /**
     * Mapbox.getAccessToken() throwing MapboxConfigurationException is treated as "not
     * initialized"; any return counts as initialized.
     */
    private static boolean isMapboxInitialized() {
        boolean mapboxInitialized = false;
        try {
            Mapbox.getAccessToken();
            mapboxInitialized = true;
        } catch (MapboxConfigurationException e) {
            // no-op
        }
        return mapboxInitialized;
    }

    /**
     * adds all renderable map(s) to renderer
     */
    void addMaps() {
        // Adds every renderable map without diffing, then stores the collection as the new
        // baseline. The maps are fetched while the lock is held.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (isMapboxInitialized()) {
                    synchronized (renderableMapsLock) {
                        Collection<DownloadedMap> maps = MapManager.getInstance().getRenderableDownloadedMaps();
                        for (DownloadedMap map : maps) {
                            addMap(map);
                        }
                        renderableMaps = maps;
                    }
                }
                return null;
            }
        }.executeOnExecutor(executorService);
    }

    /**
     * Runs on the caller's thread, not on the executor. From a background thread it blocks until
     * the main thread has removed the map.
     */
    void removeMapFromRenderer(DownloadedMap map) {
        if (isMapboxInitialized()) {
            synchronized (renderableMapsLock) {
                if (renderableMaps != null && renderableMaps.contains(map)) {
                    removeMap(map);
                    renderableMaps.remove(map);
                }
            }
        }
    }

    /**
     * A null map or a map with no tiles file is ignored.
     */
    private void removeMap(final DownloadedMap map) {
        if (map == null) {
            return;
        }

        final File tilesFile = map.getTilesFile();
        if (tilesFile == null) {
            return;
        }

        runSynchronouslyOnMainThread(new SimpleRunnableFuture() {
            @Override
            public void doRun() {
                // Removal is keyed by the tiles file path, the same path that addMap registers.
                OfflineManager.getInstance(ctx).removeSupplementaryOfflineDatabases(tilesFile.getPath());
                Logger.d("MapRendererGlue.removeMap()", "removed map from renderer: " + map.getMapId());
            }
        });
    }

    private void addMap(final DownloadedMap map) {
        // If the files are missing, MapManager is told and nothing is added to the renderer.
        if (map.filesExist()) {
            runSynchronouslyOnMainThread(new SimpleRunnableFuture() {
                @Override
                public void doRun() {
                    if (!styleAdded) {
                        OfflineManager.getInstance(ctx).addSupplementaryOfflineDatabase(map.getStyleFile().getPath(), 59);
                        styleAdded = true;
                        Logger.d("MapRendererGlue.addMap()", "added style to renderer");
                    }
                }
            });

            // One add call per bounding box, each with the same tiles file and that box's bounds.
            // A map with no boxes adds at most the style.
            for (final BoundingBox boundingBox : map.getBoundingBoxes()) {
                runSynchronouslyOnMainThread(new SimpleRunnableFuture() {
                    @Override
                    public void doRun() {
                        OfflineManager.getInstance(ctx).addSupplementaryOfflineDatabase(map.getTilesFile().getPath(), 4, boundingBox.getLatLngBounds());
                        Logger.d("MapRendererGlue.addMap()", "added map to renderer: " + map.getMapId());
                    }
                });
            }
        } else {
            MapManager.getInstance().detectedMapFilesMissing(map);
            Logger.e("MapManager.addDownloadedMap", "Didn't add downloaded map " + map.getMapId() + " - no files");
        }

    }


    /**
     * Run the supplied event synchronously on the UI thread, ignoring interrupts.
     *
     * @return true if the operation succeeded, and false if it failed
     */
    private boolean runSynchronouslyOnMainThread(SimpleRunnableFuture r) {
        // On the main thread the task runs inline. Otherwise it is posted, and the caller blocks
        // on get(), retrying after each interrupt so that it never returns before the main thread
        // has finished the task.
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                r.run();
            } else {
                mainThreadHandler.post(r);
                while (true) {
                    try {
                        r.get();
                        break;
                    } catch (InterruptedException ignore) {
                    }
                }
            }
            return true;
        } catch (ExecutionException e) {
            Logger.w("MapRendererGlue.runSynchronouslyOnMainThread", e.getCause());
            return false;
        }
    }
}
