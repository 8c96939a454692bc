/*
 * Downloads a map's data files and, optionally, its localized wiki articles in the background,
 * installs them, and keeps the stored map record, its status broadcasts and a per-map notification
 * in step with each stage. The constructor marks the map as waiting and persists it.
 * doInBackground then builds one FileDownloadTask per file, downloads each into a temporary
 * sibling file with retries, and renames the temporaries into place. Two local status variables
 * decide what the finally block restores on cancellation or failure, and that block also deletes
 * leftover temporary files. onPostExecute or onCancelled then reports the outcome as a
 * notification and a tracking event.
 */
package com.elbedor.android.lib.service.mapmanagement;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.activities.MapActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Results are pairs of a code and an optional cause. Code 0 is success, code 1 is returned
 * whenever a cancellation check fires, and code 3 and the constants below mark failures.
 */
public class MapDownloadTask extends MapManageTask {

    /**
     * onPostExecute gives codes 4 to 7 their own error messages. Code 8 gets the generic error
     * message, as do 3 and any other non-zero code.
     */
    private static final int ERROR_MAP_DOWNLOAD = 4;
    private static final int ERROR_MAP_UNZIP = 5;
    private static final int ERROR_WIKI_DOWNLOAD = 6;
    private static final int ERROR_WIKI_UNZIP = 7;
    private static final int ERROR_CANNOT_GET_STYLE_FILE = 8;

    /**
     * Created only when the renderer style file is missing or unreadable, so null means the
     * existing style file is reused.
     */
    private FileDownloadTask styleDownloadTask = null;
    /**
     * Holds the map's three files in download order. Each is downloaded and then renamed, and its
     * temporary file is deleted in the finally block whether or not the run succeeded.
     */
    private List<FileDownloadTask> mapDownloadTasks = new ArrayList<>();
    private FileDownloadTask wikiDownloadTask = null;
    /**
     * Sizes in bytes from the available map's metadata. mapSize may also include the style file,
     * and totalSize is the sum handed to the progress listener. mapSize and wikiSize also feed the
     * tracking event.
     */
    private long mapSize = 0;
    private long wikiSize = 0;
    private long totalSize = 0;
    private long downloadStartTimeMillis;
    /**
     * The status found when the task was built, or WAITING_FOR_DOWNLOAD for a map that was not yet
     * registered. It is restored when a wiki-only run or an update is interrupted.
     */
    private DownloadedMap.Status statusAtStart;
    private boolean shouldDownloadMap;
    private boolean shouldDownloadWiki;
    /**
     * True when the starting status counts as installed. Such runs keep the stored root directory
     * and, on failure, fall back to their old status rather than a not-installed one.
     */
    private boolean isUpdate;
    /**
     * Set while an ongoing notification is shown so the finally block knows to cancel it. The
     * three terminal notifications clear it.
     */
    private boolean ongoingNotification = false;

    // tracking data
    private String trackingMapDiscoverChannel;
    private String trackingPaywallStatus;

    public MapDownloadTask(Context ctx, Callback callback, int mapId, boolean shouldDownloadWiki, boolean shouldDownloadMap, String trackingMapDiscoverChannel, String trackingPaywallStatus) {
        super(ctx, callback, mapId);
        Logger.i("MapManageService", "MapDownloadTask: " + mapId);

        // The status is read before it is overwritten below, because it decides both isUpdate and
        // whether the map must be registered.
        DownloadedMap.Status status = downloadedMap.getStatus();
        statusAtStart = status != null ? status : DownloadedMap.Status.WAITING_FOR_DOWNLOAD;

        isUpdate = statusAtStart.isInstalled();

        downloadedMap.setStatus(DownloadedMap.Status.WAITING_FOR_DOWNLOAD);

        // The wiki request is dropped when the localized article count is null or zero, or when
        // the localized wiki size is zero. For example, a map with 120 articles but a size of 0 is
        // downloaded without its wiki.
        if (shouldDownloadWiki) {
            Integer wikiArticles = availableMap.getWikiArticleLocalized();
            if (wikiArticles == null || wikiArticles == 0 || availableMap.getWikiDownloadSizeLocalized() == 0) {
                // this map has no wiki articles to download
                shouldDownloadWiki = false;
            }
        }

        // setWikiEverIntended is only called on this branch, while setWikiIntended is set one way
        // or the other on every construction.
        if (shouldDownloadWiki) {
            downloadedMap.setWikiIntended(true);
            downloadedMap.setWikiEverIntended();
        } else {
            downloadedMap.setWikiIntended(false);
        }

        // Tests the raw status rather than statusAtStart, because statusAtStart replaces null with
        // a default.
        if (status == null) {
            // the map is not known yet, register it
            mapManager.addDownloadedMap(downloadedMap);
        }

        // A fresh install gets the manager's current maps root directory, while an update keeps
        // the directory already stored with the map.
        if (!isUpdate) {
            downloadedMap.setRootDir(mapManager.getMapsRootDir());
        }

        // Persisting and broadcasting here lets observers see the waiting state before the
        // background work starts.
        downloadedMap.persist(cr);
        downloadedMap.sendChangeBroadcast(localBroadcastManager);
        this.shouldDownloadMap = shouldDownloadMap;
        // Stores the local flag, which may have been cleared above, not the caller's original
        // argument.
        this.shouldDownloadWiki = shouldDownloadWiki;
        this.trackingMapDiscoverChannel = trackingMapDiscoverChannel;
        this.trackingPaywallStatus = trackingPaywallStatus;
    }

    /**
     * Shows an indeterminate bar at the start of each download phase, until progress updates
     * arrive.
     */
    private void putInProgressNotification() {
        showNotification(downloadedMap,
            getNotificationTemplate()
                    .setContentText(ctx.getString(R.string.not_download_in_progress))
                    .setOngoing(true)
                    .setProgress(0, 0, true)
                    .build()
                );
        ongoingNotification = true;
    }

    /**
     * Replaces the indeterminate bar with a determinate one whose maximum is 100. It is called on
     * every progress update.
     */
    private void updateInProgressNotification(int progress) {
        showNotification(downloadedMap,
                getNotificationTemplate()
                        .setContentText(ctx.getString(R.string.not_download_in_progress))
                        .setOngoing(true)
                        .setProgress(100, progress, false)
                        .build()
                );
        ongoingNotification = true;
    }

    /**
     * Shown after downloading and before files are moved into place. It is still ongoing, so the
     * finally block cancels it.
     */
    private void putInstallNotification() {
        showNotification(downloadedMap, getNotificationTemplate()
                .setContentText(ctx.getString(R.string.drawer_item_state_installing))
                .setOngoing(true)
                .setProgress(0, 0, true)
                .build());
        ongoingNotification = true;
    }

    /**
     * The map id is used as the PendingIntent request code, so the completion intents of different
     * maps stay distinct, while FLAG_UPDATE_CURRENT refreshes the extras of the same map's intent.
     */
    private void putDoneNotification() {
        Intent notificationClickIntent = MapActivity.getShowMapIntent(ctx, downloadedMap.getMapId());
        notificationClickIntent.putExtra("app_launch_trigger", "map_download_push");
        PendingIntent intent = PendingIntent.getActivity(ctx, downloadedMap.getMapId(), notificationClickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        showNotification(downloadedMap, getNotificationTemplate()
                .setContentText(ctx.getString(R.string.not_download_complete))
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentIntent(intent)
                .build());
        ongoingNotification = false;
    }

    /**
     * All error notifications share request code 0 and open the default map screen.
     */
    private void putErrorNotification(int msgId) {
        Intent notificationClickIntent = MapActivity.getDefaultIntent(ctx);
        PendingIntent intent = PendingIntent.getActivity(ctx, 0, notificationClickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        showNotification(downloadedMap, getNotificationTemplate()
            .setContentText(ctx.getString(msgId))
            .setAutoCancel(true)
            .setOngoing(false)
            .setContentIntent(intent)
            .build());
        ongoingNotification = false;
    }

    /**
     * Called both from the finally block and from onCancelled.
     */
    private void putCancelledNotification() {
        showNotification(downloadedMap, getNotificationTemplate()
                .setContentText(ctx.getString(R.string.not_download_canceled))
                .setAutoCancel(true)
                .setOngoing(false)
                .build());
        ongoingNotification = false;
    }

    /**
     * Runs the whole download and install sequence and returns a code with an optional cause.
     * Every return passes through the finally block, which restores the status, tidies
     * notifications and deletes temporary files.
     */
    @Override
    protected Pair<Integer,Throwable> doInBackground(Void... voids) {
        // finally applies statusAfterDownload when the run ends without cancellation and
        // statusAfterFailure when it was cancelled. A null in either leaves the status untouched.
        // Both are reassigned at each stage.
        DownloadedMap.Status statusAfterDownload = null;
        DownloadedMap.Status statusAfterFailure = null;
        Pair<Integer,Throwable> result = null;
        // Start time for the download_time value in the tracking event.
        downloadStartTimeMillis = System.currentTimeMillis();

        Logger.i("MapDownloadTask.doInBackground", "starting - loadMap: " + shouldDownloadMap + " loadWiki: " + shouldDownloadWiki + " mapId: " + downloadedMap.getMapId());

        try {
            if (shouldDownloadMap) {
                // A null style file aborts with ERROR_CANNOT_GET_STYLE_FILE before any download
                // task is created.
                File styleFile = mapManager.getRendererStyleFile();
                if (styleFile == null) {
                    result = new Pair<>(ERROR_CANNOT_GET_STYLE_FILE, null);
                    return result;
                }

                // the style file is only downloaded if it is missing or unreadable
                if (!styleFile.exists() || !styleFile.canRead()) {
                    styleDownloadTask = new FileDownloadTask(mapManager.getRendererStyleUri(), styleFile);
                }

                // All three targets live in the downloaded maps directory, and each task stages
                // its download in a .tmp sibling of its target.
                File ulmdbFile = new File(mapManager.getDownloadedMapsDirectory(), downloadedMap.getUlmdbFilename());
                File ulmtunFile = new File(mapManager.getDownloadedMapsDirectory(), downloadedMap.getTilesFilename());
                File ulmatcIndexFile = new File(mapManager.getDownloadedMapsDirectory(), downloadedMap.getAlgoliaIndexFilename());

                mapDownloadTasks.add(new FileDownloadTask(availableMap.getUlmdbDownloadUri(), ulmdbFile));
                mapDownloadTasks.add(new FileDownloadTask(availableMap.getTilesDownloadUri(), ulmtunFile));
                mapDownloadTasks.add(new FileDownloadTask(availableMap.getAlgoliaIndexDownloadUriLocalized(), ulmatcIndexFile));
            }

            if (shouldDownloadWiki) {
                File wikiFile = downloadedMap.getWikiFileLocalized();
                // Without a localized wiki target, the run stops with code 3 before anything is
                // downloaded. The map tasks already created are never run.
                if (wikiFile == null) {
                    result = new Pair<>(3, null);
                    return result;
                }

                wikiDownloadTask = new FileDownloadTask(availableMap.getWikiDownloadUriLocalized(), wikiFile);
            }

            // set sizes
            if (isCancelled()) {
                result = new Pair<Integer, Throwable>(1, null);
                return result;
            }

            if (shouldDownloadMap) {
                mapSize = availableMap.getDownloadSizeLocalized();
                if (styleDownloadTask != null) {
                    // The style size is looked up from its URI string and counted only when
                    // positive, so a zero or negative result leaves mapSize at the metadata value.
                    long styleFileSize = FileHelper.getSize(styleDownloadTask.from.toString());
                    if (styleFileSize > 0) {
                        mapSize += styleFileSize;
                    }
                }
                totalSize += mapSize;
            }

            if (isCancelled()) {
                result = new Pair<Integer, Throwable>(1, null);
                return result;
            }

            if (shouldDownloadWiki) {
                wikiSize = availableMap.getWikiDownloadSizeLocalized();
                totalSize += wikiSize;
            }

            // The listener receives one combined total, so progress spans both the map and wiki
            // phases. For example, a 300 MB map and a 40 MB wiki give a single 340 MB total in
            // bytes.
            mapManageProgressListener.setTotalBytes((int) totalSize);
            if (isCancelled()) {
                result = new Pair<>(1, null);
                return result;
            }

            if (shouldDownloadMap) {
                putInProgressNotification();
                // Status to restore if the map download fails
                if (isUpdate) {
                    // An update falls back to its installed status, while a new map becomes
                    // DOWNLOAD_FAILED.
                    statusAfterDownload = statusAtStart;
                } else {
                    statusAfterDownload = DownloadedMap.Status.DOWNLOAD_FAILED;
                }
                // Status to restore if the map download is cancelled
                if (isUpdate) {
                    // For example, cancelling a fresh install in a guide build leaves
                    // GUIDE_BUNDLED_WAITING_FOR_DOWNLOAD, and in other builds it leaves
                    // NOT_INSTALLED.
                    statusAfterFailure = statusAtStart;
                } else if (ElbedorBuildConfig.isGuideApp()) {
                    statusAfterFailure = DownloadedMap.Status.GUIDE_BUNDLED_WAITING_FOR_DOWNLOAD;
                } else {
                    statusAfterFailure = DownloadedMap.Status.NOT_INSTALLED;
                }

                // Now we download the map
                downloadedMap.setStatus(DownloadedMap.Status.DOWNLOADING);
                // The status is persisted and broadcast before the first byte, so observers see
                // DOWNLOADING for the whole transfer.
                downloadedMap.persist(cr);
                downloadedMap.sendChangeBroadcast(localBroadcastManager);
                try {
                    // The style file goes first, then the database, tiles and index files in list
                    // order. The first file that exhausts its retries aborts the remaining ones.
                    if (styleDownloadTask != null) {
                        styleDownloadTask.download(mapManageProgressListener);
                    }
                    for (FileDownloadTask task : mapDownloadTasks) {
                        task.download(mapManageProgressListener);
                    }
                } catch (IOException e) {
                    // File(s) downloading failed
                    Logger.e("MapDownloadTask.doInBackground", "map download failed:", e);
                    result = new Pair<>(ERROR_MAP_DOWNLOAD, e);
                    return result;
                } catch (CancellationException e) {
                    return new Pair<>(1, null);
                }

                if (isCancelled()) {
                    result = new Pair<Integer, Throwable>(1, null);
                    return result;
                }
                putInstallNotification();

                // If map unzipping fails we set status to download failed
                statusAfterDownload = DownloadedMap.Status.DOWNLOAD_FAILED;

                // Status to fall back to if cancelled during unzipping
                if (isUpdate) {
                    statusAfterFailure = DownloadedMap.Status.UNEXPECTEDLY_MISSING;
                } else if (ElbedorBuildConfig.isGuideApp()) {
                    statusAfterFailure = DownloadedMap.Status.GUIDE_BUNDLED_WAITING_FOR_DOWNLOAD;
                } else {
                    statusAfterFailure = DownloadedMap.Status.NOT_INSTALLED;
                }

                // Runs with status UNZIPPING before the renames. The fallbacks chosen just above
                // apply from this stage on, so an interrupted update becomes UNEXPECTEDLY_MISSING
                // rather than returning to its old status.
                mapManager.deleteDownloadedMap(downloadedMap, DownloadedMap.Status.UNZIPPING, true, false, false, true);
                try {
                    if (styleDownloadTask != null) {
                        styleDownloadTask.moveToFinalLocation();
                    }
                    for (FileDownloadTask task : mapDownloadTasks) {
                        task.moveToFinalLocation();
                    }
                } catch (Throwable e) {
                    if (isCancelled()) {
                        result = new Pair<Integer, Throwable>(1, e);
                    } else {
                        result = new Pair<>(ERROR_MAP_UNZIP, e);
                    }
                    return result;
                }

                // Records the available map's data with DOWNLOADED_UPTODATE once every rename has
                // succeeded.
                mapManager.createOrUpdateDownloadedMap(downloadedMap, availableMap, DownloadedMap.Status.DOWNLOADED_UPTODATE);
                downloadedMap.persist(cr);
                downloadedMap.sendChangeBroadcast(localBroadcastManager);

                // map is installed, nothing to restore from here on
                statusAfterDownload = null;
                statusAfterFailure = null;
            }

            if (isCancelled()) {
                result = new Pair<Integer, Throwable>(1, null);
                return result;
            }

            if (shouldDownloadWiki) {
                putInProgressNotification();
                // when wiki download fails, restore original status:
                if (shouldDownloadMap) {
                    statusAfterFailure = downloadedMap.getStatus(); // value set above
                } else {
                    statusAfterFailure = statusAtStart;
                }
                // Both fallbacks equal the status before the wiki phase, so a failed or cancelled
                // wiki download returns the map to it either way. For example, a wiki-only run on
                // an installed map goes back to statusAtStart.
                statusAfterDownload = statusAfterFailure;

                // Now we download the wiki
                downloadedMap.setStatus(DownloadedMap.Status.DOWNLOADING);
                downloadedMap.persist(cr);
                downloadedMap.sendChangeBroadcast(localBroadcastManager);
                try {
                    // The article stylesheet is copied from assets into the wiki directory only
                    // when it is absent, creating the directory if needed. A failed mkdirs is
                    // reported as ERROR_WIKI_DOWNLOAD.
                    File outputDir = wikiDownloadTask.to.getParentFile();
                    File cssFile = new File(outputDir, "article.css");
                    if (!cssFile.exists()) {
                        if (!outputDir.exists() && !outputDir.mkdirs()) {
                            throw new IOException("Could not create wiki directoery");
                        }
                        FileHelper.copyAssetsFile(ctx, MapManager.ASSETS_WIKI_CSS_FILE, outputDir);
                    }
                    wikiDownloadTask.download(mapManageProgressListener);
                } catch (IOException e) {
                    Logger.e("MapDownloadTask.doInBackground", "wiki download failed:", e);
                    result = new Pair<>(ERROR_WIKI_DOWNLOAD, e);
                    return result;
                } catch (CancellationException e) {
                    return new Pair<>(1, null);
                }

                if (isCancelled()) {
                    result = new Pair<Integer, Throwable>(1, null);
                    return result;
                }
                putInstallNotification();
                // Reached only after the new wiki file has downloaded, because a failed or
                // cancelled transfer returns before this call.
                downloadedMap.deleteWikiLocalized(false);

                if (isCancelled()) {
                    result = new Pair<Integer, Throwable>(1, null);
                    return result;
                }
                // The status shows UNZIPPING while the wiki file is renamed into place.
                downloadedMap.setStatus(DownloadedMap.Status.UNZIPPING);
                downloadedMap.persist(cr);
                downloadedMap.sendChangeBroadcast(localBroadcastManager);
                try {
                    wikiDownloadTask.moveToFinalLocation();
                } catch (Throwable e) {
                    if (isCancelled()) {
                        result = new Pair<Integer, Throwable>(1, e);
                    } else {
                        result = new Pair<>(ERROR_WIKI_UNZIP, e);
                    }
                    return result;
                }

                // On success the status goes back to the value it had before the wiki phase.
                downloadedMap.setWikiIsDownloadedLocalized(true);
                statusAfterFailure = statusAfterDownload;
                downloadedMap.setStatus(statusAfterFailure);
                downloadedMap.persist(cr);
                downloadedMap.sendChangeBroadcast(localBroadcastManager);

                // wiki is installed, nothing to restore from here on
                statusAfterDownload = null;
                statusAfterFailure = null;
            }

            if (isCancelled()) {
                result = new Pair<Integer, Throwable>(1, null);
                return result;
            }

            putDoneNotification();
            result = new Pair<Integer, Throwable>(0, null);
            return result;
        }
        finally {

            // Runs on every exit path. An ongoing notification is cancelled first, and is then
            // replaced by the cancelled notification if the task was cancelled.
            if (ongoingNotification) {
                cancelNotification(downloadedMap);
            }
            if (isCancelled()) {
                putCancelledNotification();
            }
            // Only one of the two restore steps can apply, depending on cancellation. Each is
            // skipped when the map already has that status, which avoids a redundant persist and
            // broadcast.
            if (isCancelled() && statusAfterFailure != null && downloadedMap.getStatus() != statusAfterFailure) {
                downloadedMap.setStatus(statusAfterFailure);
                downloadedMap.persist(cr);
                downloadedMap.sendChangeBroadcast(localBroadcastManager);
            }
            if (!isCancelled() && statusAfterDownload != null && downloadedMap.getStatus() != statusAfterDownload) {
                downloadedMap.setStatus(statusAfterDownload);
                downloadedMap.persist(cr);
                downloadedMap.sendChangeBroadcast(localBroadcastManager);
            }
            if (isCancelled() && !isUpdate && !downloadedMap.getStatus().isUIDisplayable()) {
                // download was cancelled, onPostExecute is not executed and
                // map has not been properly installed therefore we delete it here
                // if we actually missed to remove it.
                mapManager.deleteDownloadedMap(downloadedMap, downloadedMap.getStatus(), true, true, true, false);
            }

            // Temporary files are deleted last. After a successful rename they no longer exist, so
            // this only removes partial or unmoved downloads.
            if (styleDownloadTask != null) styleDownloadTask.deleteTmpFile();
            for (FileDownloadTask task: mapDownloadTasks) {
                task.deleteTmpFile();
            }
            if (wikiDownloadTask != null) wikiDownloadTask.deleteTmpFile();

        }

    }

    /**
     * Skipped when cancelled, because onCancelled reports that case. A null or 0 code is success.
     * Any other code gets an error notification and a failure tracking event, and a non-null cause
     * is also logged wrapped in an IOException.
     */
    @Override
    protected void onPostExecute(Pair<Integer, Throwable> result) {
        if (isCancelled()) return;

        super.onPostExecute(result);

        if (result == null) {
            return;
        }
        String status;
        if (result.first == null || result.first == 0) {
            status = "success_finish";
        } else {
            status = "failure";
            Logger.d("MapDownloadTask.onPostExecute", "error has happened");
            switch (result.first) {
                case ERROR_MAP_DOWNLOAD:
                    putErrorNotification(R.string.notification_error_map_download);
                    break;
                case ERROR_MAP_UNZIP:
                    putErrorNotification(R.string.notification_error_map_unzip);
                    break;
                case ERROR_WIKI_DOWNLOAD:
                    putErrorNotification(R.string.notification_error_wiki_download);
                    break;
                case ERROR_WIKI_UNZIP:
                    putErrorNotification(R.string.notification_error_wiki_unzip);
                    break;
                default:
                    putErrorNotification(R.string.not_generic_download_error);
                    break;
            }
            if (result.second != null) {
                TrackingManager.getInstance().logException(new IOException("MapDownload failed", result.second));
            }
        }
        tagMapDownloadAttemptEvent(status, result.second);
    }

    /**
     * Reports cancellation together with any cause the result carried, such as the exception from
     * a rename interrupted by cancelling.
     */
    @Override
    protected void onCancelled(Pair<Integer, Throwable> result) {
        super.onCancelled(result);
        tagMapDownloadAttemptEvent("cancelled_download", result != null ? result.second : null);
        putCancelledNotification();
    }

    @Override
    public void onProgressUpdated(int overallDownloadedBytes) {
        Intent intent = new Intent("download_map.progress_update");
        intent.putExtra("map_id", downloadedMap.getMapId());
        intent.putExtra("download_map.progress", overallDownloadedBytes);
        localBroadcastManager.sendBroadcast(intent);
        updateInProgressNotification(overallDownloadedBytes);
    }

    /**
     * Turns this run's timing and sizes into strings for the static overload. For example, a run
     * of 125,900 ms reports 125 because of integer division, and a mapSize of twice
     * Const.BYTES_IN_MB reports 2.0.
     */
    private void tagMapDownloadAttemptEvent(String status, Throwable error) {
        Logger.i("MapManageService.tagMapDownloadAttemptEvent", status);

        long downloadTimeInSeconds = (System.currentTimeMillis() - downloadStartTimeMillis) / 1000;

        double mapSizeInMb = ((double) this.mapSize)/Const.BYTES_IN_MB;
        String mapSizeInMbStr = String.valueOf(mapSizeInMb);

        double wikiSizeInMb = ((double) this.wikiSize)/Const.BYTES_IN_MB;
        String wikiSizeInMbStr = String.valueOf(wikiSizeInMb);

        tagMapDownloadAttemptEvent(status,
                                   downloadedMap.getMapId(),
                                   shouldDownloadMap,
                                   shouldDownloadWiki,
                                   trackingMapDiscoverChannel,
                                   trackingPaywallStatus,
                                   String.valueOf(downloadTimeInSeconds),
                                   mapSizeInMbStr,
                                   wikiSizeInMbStr,
                                   error);
    }

    /**
     * Being static, it needs no task instance. The free download counts are read from the
     * MapManager singleton when the event is logged, not when the download started.
     */
    public static void tagMapDownloadAttemptEvent(String status,
                                                  int mapId,
                                                  boolean containsMaps,
                                                  boolean containsWiki,
                                                  String trackingMapDiscoverChannel,
                                                  String trackingPaywallStatus,
                                                  String downloadTimeInSeconds,
                                                  String mapSizeInMbStr,
                                                  String wikiSizeInMbStr,
                                                  Throwable error) {
        MapManager mapManager = MapManager.getInstance();

        String withArticles = containsWiki ? "YES" : "NO";
        String actionType = MapManager.getMapDownloadActionType(containsMaps, containsWiki, trackingMapDiscoverChannel);
        int totalFreeMapDownloads = mapManager.getTotalFreeMapDownloads();
        int remainingFreeMapDownloads = mapManager.getRemainingFreeMapDownloads();

        String errorMessage = null;
        if (error != null) {
            // For example, an IOException with the message timeout becomes java.io.IOException:
            // timeout. A null message is concatenated as the text null.
            errorMessage = error.getClass().getName() + ": " + error.getMessage();
        }

        TrackingManager tracking = TrackingManager.getInstance();
        tracking.tagEvent("Map_download_attempt",
                "success_status", status,
                "action_type", actionType,
                "num_free_maps_total", totalFreeMapDownloads,
                "num_free_maps_remaining", remainingFreeMapDownloads,
                "map_id", mapId,
                "map_discover_channel", trackingMapDiscoverChannel,
                "paywall_status", trackingPaywallStatus,
                "with_articles", withArticles,
                "map_size", mapSizeInMbStr,
                "articles_size", wikiSizeInMbStr,
                "download_time", downloadTimeInSeconds,
                "exception_message", errorMessage);
    }

    /**
     * Pairs a source URI with a target file and stages the download in a .tmp file beside the
     * target, so the target is only replaced by a rename after the transfer completes.
     */
    private class FileDownloadTask {
        private static final int MAX_RETRIES = 5; // maximum number of download attempts

        protected Uri from;
        protected File to;
        protected File tmp;

        FileDownloadTask(Uri from, File to) {
            this.from = from;
            this.to = to;
            // For example, a target map.db in the maps directory is staged as map.db.tmp in the
            // same directory.
            this.tmp = new File(to.getParentFile(), to.getName()+".tmp");
        }

        /**
         * Makes up to MAX_RETRIES attempts, sleeping 2500 times 2^n ms before retry n: 5, 10, 20
         * and 40 seconds, or 75 seconds in all. An interrupted sleep just moves on to the next
         * attempt. Only IOException triggers a retry, and any other exception propagates at once.
         */
        void download(MapManageProgressListener progressListener) throws IOException, CancellationException {
            // we do a few retries
            int downloadedSize = 0;
            int numRetries = 0;
            Logger.d("MapDownloadTask.FileDownloadTask.download", "downloading " + from + " to " + tmp);
            IOException exception = null;
            while (numRetries < MAX_RETRIES) {
                if (numRetries > 0) {
                    // wait for some time and then try again
                    try {
                        long waitTime = (long) (2500 * Math.pow(2, numRetries));
                        Thread.sleep(waitTime);
                    } catch (InterruptedException e) {
                        // no need to do anything
                    }
                }
                try {
                    // Each attempt calls downloadFile with the same tmp target. Clearing the
                    // exception before break marks the attempt as successful for the check after
                    // the loop.
                    downloadedSize = FileHelper.downloadFile(from, tmp, progressListener);
                    exception = null;
                    break; // break if there is no exception
                } catch (IOException e) {
                    exception = e;
                }
                numRetries ++;
            }
            // After five failed attempts, only the last IOException is rethrown.
            if (exception != null) {
                Logger.w("MapDownloadTask.FileDownloadTask.download", "failed to download " + from);
                // we rethrow last exception
                throw exception;
            }
            // The offset is raised only after a successful transfer, so later files' progress
            // builds on this file's size.
            progressListener.addToOffset(downloadedSize);
        }

        void deleteTmpFile() {
            // A failed delete is only logged, not thrown, so cleanup in the finally block carries
            // on with the remaining files.
            if (tmp != null && tmp.isFile() && tmp.exists()) {
                if (!tmp.delete()) {
                    Logger.e("FileDownloadTask.deleteTmpFile","Failed to delete temporary file" + tmp.getAbsolutePath());
                } else {
                    Logger.d("MapDownloadTask.FileDownloadTask.deleteTmpFile", "deleted " + tmp);
                }
            }
        }

        /**
         * File.renameTo reports failure by returning false. That is turned into an IOException,
         * which the callers catch and report as an unzip failure.
         */
        void moveToFinalLocation() throws IOException {
            if (tmp == null) {
                throw new IOException("no source file to move");
            }
            if (!tmp.renameTo(to)) {
                throw new IOException("couldn't move file");
            }
            Logger.d("MapDownloadTask.FileDownloadTask.moveToFinalLocation", "renamed " + tmp + " to " + to);
        }
    }
}
