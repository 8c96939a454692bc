/*
 * Base AsyncTask for work on a single map, identified by mapId. The constructor looks up the
 * available map, throwing IllegalArgumentException when there is none, and uses the downloaded
 * record or a fresh DownloadedMap built from the available one. Subclasses supply the background
 * work and onProgressUpdated; isCancelled from Callback is met by AsyncTask's own, so the progress
 * listener sees this task's cancellation. Notification helpers share one id per map, and on
 * completion or cancellation the task removes itself from its owner through Callback.
 */
package com.elbedor.android.lib.service.mapmanagement;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.notifications.NotificationManager;

public abstract class MapManageTask extends AsyncTask<Void, Void, Pair<Integer, Throwable>> implements MapManageProgressListener.Callback {

    public interface Callback {
        void removeTask(MapManageTask task);
    }

    /**
     * Codes for the first element of the result Pair; the Throwable element carries the cause.
     */
    static final int NO_ERROR = 0;
    static final int ERROR_CANCELLED = 1;
    static final int ERROR_CANNOT_GET_LOCAL_MAP_FILE = 2;
    static final int ERROR_CANNOT_GET_LOCAL_WIKI_FILE = 3;
    static final int ERROR_UNKNOWN = -1;

    final Context ctx;
    final MapManager mapManager;
    final LocalBroadcastManager localBroadcastManager;
    final AvailableMap availableMap;
    final DownloadedMap downloadedMap;
    final MapManageProgressListener mapManageProgressListener;

    private final Callback callback;
    final ContentResolver cr;
    private final NotificationManager notificationManager;

    private final long taskStartTimeMillis;
    private int mapId;

    MapManageTask(Context ctx, Callback callback, int mapId) {
        this.ctx = ctx;
        this.callback = callback;
        this.mapId = mapId;

        mapManager = MapManager.getInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(ctx.getApplicationContext());
        cr = ctx.getContentResolver();
        notificationManager = NotificationManager.getInstance(ctx);

        AvailableMap availableMap = mapManager.getAvailableMap(mapId);
        if (availableMap == null) {
            throw new IllegalArgumentException("Could not find available map");
        }
        this.availableMap = availableMap;

        final DownloadedMap downloadedMap = mapManager.getDownloadedMap(mapId);
        // A map not yet downloaded still gets a DownloadedMap, so downloadedMap is never null.
        this.downloadedMap = (downloadedMap != null) ? downloadedMap : new DownloadedMap(availableMap);

        // Set once, so every notification from this task shows the same start time.
        this.taskStartTimeMillis = System.currentTimeMillis();

        this.mapManageProgressListener = new MapManageProgressListener(this);
    }

    void showNotification(DownloadedMap map, Notification notification) {
        // Masking keeps the low 16 bits, so map id 70000 becomes 4464; cancelNotification uses the
        // same mask and so reaches the same notification.
        notificationManager.notify(map.getMapId() & 0xffff, notification);
    }

    void cancelNotification(DownloadedMap map) {
        notificationManager.cancel(map.getMapId() & 0xffff);
    }

    Notification.Builder getNotificationTemplate() {
        return NotificationManager.build(ctx, NotificationManager.NotificationChannelSpec.MAPS)
                .setContentTitle(downloadedMap.getNameLocalized())
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_download))
                .setWhen(taskStartTimeMillis)
                .setSortKey(downloadedMap.getNameLocalized());
    }

    @Override
    protected void onPostExecute(Pair<Integer, Throwable> result) {
        super.onPostExecute(result);
        // AsyncTask calls either onPostExecute or onCancelled, not both, so with removal in each
        // path it runs once per finished task.
        callback.removeTask(this);
    }

    @Override
    protected void onCancelled(Pair<Integer, Throwable> result) {
        super.onCancelled(result);
        callback.removeTask(this);
    }

    public int getMapId() {
        return mapId;
    }
}
