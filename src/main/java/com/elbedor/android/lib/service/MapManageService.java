/*
 * Runs map downloads and moves on a thread pool for clients that bind to it; the MapManageBinder
 * returned by onBind forwards to downloadMap, cancelDownload and moveMap. Tasks are queued per map
 * ID, and only the head of a map's queue is started, so one map runs one task at a time while
 * different maps proceed in parallel. When a task reports through removeTask, its listener is told
 * it finished and the next task for that map is started. The per-map lists are touched only inside
 * synchronized methods.
 */
package com.elbedor.android.lib.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Pair;
import android.util.SparseArray;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.service.mapmanagement.MapDownloadTask;
import com.elbedor.android.lib.service.mapmanagement.MapManageTask;
import com.elbedor.android.lib.service.mapmanagement.MapMoveTask;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MapManageService extends Service implements MapManageTask.Callback {
    public static class MapManageBinder extends Binder {
        private final MapManageService service;
        private MapManageBinder(MapManageService service) {
            this.service = service;
        }

        public void downloadMap(int mapId, boolean update, boolean snapshotEnabled, String region, String language, TaskFinishedListener finishedListener) {
            service.downloadMap(mapId, update, snapshotEnabled, region, language, finishedListener);
        }

        public void cancelDownload(int mapId) {
            service.cancelDownload(mapId);
        }

        public void moveMap(int mapId, File target, TaskFinishedListener finishedListener) {
            service.moveMap(mapId, target, finishedListener);
        }

        /**
         * onTaskStarted fires when a task is queued, even if it must wait behind another task for
         * the same map; onTaskFinished fires when removeTask drops it.
         */
        public interface TaskFinishedListener {
            void onTaskStarted();

            void onTaskFinished();
        }

    }

    public static final String BROADCAST_DOWNLOAD_MAP_PROGRESS_UPDATE = "download_map.progress_update";

    private ExecutorService mapTaskExecutor;
    /**
     * Map ID to the tasks queued for that map, head first; a key stays only while its list is
     * non-empty.
     */
    private SparseArray<List<Pair<MapManageTask, MapManageBinder.TaskFinishedListener>>> tasks;

    /**
     * With 4 processors this gives 5 core threads and at most 9. ThreadPoolExecutor adds threads
     * beyond the core count only once the queue below is full, and idle extra threads end after
     * KEEP_ALIVE seconds.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "MapManageTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * Static, so every executor created by this class in the process shares one queue of at most
     * 128 waiting tasks.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);

    public MapManageService() {
        mapTaskExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

        tasks = new SparseArray<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.v("MapManageService.onCreate()");
    }

    @Override
    public void onDestroy() {
        Logger.v("MapManageService.onDestroy()");
        // shutdown refuses new submissions but lets queued and running tasks finish.
        mapTaskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.v("MapManageService.onStartCommand()");
        // After the process is killed, the system does not restart the service for this start
        // request.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.v("MapManageService.onBind()");
        return new MapManageBinder(this);
    }

    /**
     * Appends the pair, notifies the listener and starts the task only if it is now the sole
     * entry. For example, a move requested while the same map is downloading waits in the list
     * until removeTask reaches it.
     */
    private synchronized void addTask(MapManageTask task, MapManageBinder.TaskFinishedListener finishedListener) {
        List<Pair<MapManageTask, MapManageBinder.TaskFinishedListener>> tasks = this.tasks.get(task.getMapId());
        if (tasks == null) {
            tasks = new LinkedList<>();
            this.tasks.put(task.getMapId(), tasks);
        }
        tasks.add(new Pair<MapManageTask, MapManageBinder.TaskFinishedListener>(task, finishedListener));

        if (finishedListener != null) {
            finishedListener.onTaskStarted();
        }

        if (tasks.size() == 1) {
            task.executeOnExecutor(mapTaskExecutor);
        }
    }

    @Override
    public synchronized void removeTask(MapManageTask task) {
        List<Pair<MapManageTask, MapManageBinder.TaskFinishedListener>> tasks = this.tasks.get(task.getMapId());
        if (tasks != null) {
            for (Iterator<Pair<MapManageTask, MapManageBinder.TaskFinishedListener>> it = tasks.iterator(); it.hasNext();) {
                Pair<MapManageTask, MapManageBinder.TaskFinishedListener> mapManageTask = it.next();
                if (mapManageTask.first == task) {
                    it.remove();
                    if (mapManageTask.second != null) {
                        mapManageTask.second.onTaskFinished();
                    }
                }
            }

            // if there aren't any more users
            if (tasks.isEmpty()) {
                this.tasks.remove(task.getMapId());
            } else {//there are still users - make sure the first is running
                Pair<MapManageTask, MapManageBinder.TaskFinishedListener> mapManageTask = tasks.iterator().next();
                if (mapManageTask != null) {
                    if (mapManageTask.first != null && mapManageTask.first.getStatus() == AsyncTask.Status.PENDING) {
                        mapManageTask.first.executeOnExecutor(mapTaskExecutor);
                    }
                }
            }
        }
    }

    private interface TaskRunnerCallback {
        void run(MapManageTask task);
    }

    /**
     * Runs the callback on every task of the map while holding the service lock, so the list
     * cannot change during the loop.
     */
    private synchronized void runOperationOnTasks(int mapId, TaskRunnerCallback callback) {
        List<Pair<MapManageTask, MapManageBinder.TaskFinishedListener>> tasks = this.tasks.get(mapId);
        if (tasks != null) {
            for (Iterator<Pair<MapManageTask, MapManageBinder.TaskFinishedListener>> it = tasks.iterator(); it.hasNext();) {
                Pair<MapManageTask, MapManageBinder.TaskFinishedListener> task = it.next();
                callback.run(task.first);
            }
        }
    }

    public void downloadMap(int mapId, boolean update, boolean snapshotEnabled, String region, String language, MapManageBinder.TaskFinishedListener finishedListener) {
        // Any failure while creating or queueing the task is logged, reported to tracking and
        // recorded as a failed download attempt, not thrown back to the binder caller.
        try {
            MapManageTask task = new MapDownloadTask(this, this, mapId, update, snapshotEnabled, region, language);
            addTask(task, finishedListener);
            Logger.i("MapManageService.downloadMap()", "started " + task.getMapId());
        } catch (Throwable t) {
            Logger.e("MapManageService.downloadMap()", "Could not start map download", t);
            TrackingManager.getInstance().logException(t);
            MapDownloadTask.tagMapDownloadAttemptEvent("failure",
                    mapId,
                    snapshotEnabled,
                    update,
                    region,
                    language,
                    null,
                    null,
                    null,
                    t);
        }
    }

    public void cancelDownload(final int mapId) {
        runOperationOnTasks(mapId, new TaskRunnerCallback() {
            @Override
            public void run(MapManageTask task) {
                // Cancels both running and still-queued downloads for the map, and cancel(true)
                // may interrupt a running thread; other task types for the map are left alone.
                if (task instanceof MapDownloadTask) {
                    task.cancel(true);
                    Logger.i("MapManageService.cancelDownload()", "cancelled task " + task + " for mapId " + mapId);
                }
            }
        });
    }

    public void moveMap(int mapId, File target, MapManageBinder.TaskFinishedListener finishedListener) {
        try {
            MapManageTask task = new MapMoveTask(this, this, mapId, target);
            addTask(task, finishedListener);
            Logger.i("MapManageService.moveMap()", "started " + task.getMapId());
        } catch (IllegalArgumentException e) {
            Logger.e("MapManageService.moveMap()", "Could not start map move", e);
        }
    }
}
