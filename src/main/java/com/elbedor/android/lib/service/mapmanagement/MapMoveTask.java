/*
 * Moves one downloaded map's files from its current root directory to another as a background
 * task. It reports progress through a notification and local broadcasts. The constructor marks the
 * map as waiting for move. doInBackground then builds one FileMoveTask per map file and per
 * downloaded wiki language, copies each source to a temporary file beside its target, renames the
 * temporaries into place, points the map at the new root and deletes the sources. The field
 * newStatus carries the status to write back; the finally block persists it, removes leftover
 * temporaries and picks the done or failure notification.
 */
package com.elbedor.android.lib.service.mapmanagement;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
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

public class MapMoveTask extends MapManageTask {

    /**
     * Result code for a failed copy or rename. The other codes are literals in doInBackground: 0
     * means done or nothing to do, 1 cancelled, 2 a missing root dir or map file name, 3 a wiki
     * name failure, and -1 any other throwable.
     */
    private static final int ERROR_MAP_MOVE = 4;

    private final File targetRootDir;

    /**
     * Status written back by the finally block of doInBackground. It starts as the status the map
     * had before the constructor switched it to WAITING_FOR_MOVE, so an early return restores that
     * status. It becomes MOVE_FAILED once copying is about to start, and DOWNLOADED_UPTODATE only
     * after all renames succeeded.
     */
    private DownloadedMap.Status newStatus;

    public MapMoveTask(final Context ctx, final MapManageTask.Callback cb, final int mapId, final File targetRootDir) {
        super(ctx, cb, mapId);

        // Read before the status is overwritten below, otherwise the map's original status would
        // be lost.
        this.newStatus = downloadedMap.getStatus();

        // A null target falls back to the maps root directory.
        this.targetRootDir = targetRootDir == null ? mapManager.getMapsRootDir() : targetRootDir;

        // only switch to waiting for move if not already in that state
        if (this.downloadedMap.getStatus() != DownloadedMap.Status.WAITING_FOR_MOVE) {
            this.downloadedMap.setStatus(DownloadedMap.Status.WAITING_FOR_MOVE);
            this.downloadedMap.persist(cr);
            this.downloadedMap.sendChangeBroadcast(localBroadcastManager);
        }
    }

    /**
     * Indeterminate bar while no percentage is known yet; updateInProgressNotification replaces it
     * once progress arrives. The notification is ongoing, so it cannot be swiped away during the
     * move.
     */
    private void putInProgressNotification() {
        showNotification(downloadedMap,
                getNotificationTemplate().setContentText(this.ctx.getString(R.string.notification_move_in_progress))
                        .setOngoing(true)
                        .setProgress(0, 0, true)
                        .build()
        );
    }

    private void updateInProgressNotification(int progressPercent) {
        showNotification(downloadedMap,
                getNotificationTemplate().setContentText(this.ctx.getString(R.string.notification_move_in_progress))
                        .setOngoing(true)
                        .setProgress(100, progressPercent, false)
                        .build()
        );
    }

    private void putInstallNotification() {
        showNotification(downloadedMap,
                getNotificationTemplate().setContentText(this.ctx.getString(R.string.drawer_item_state_installing))
                        .setOngoing(true)
                        .setProgress(0, 0, true)
                        .build()
        );
    }

    /**
     * Tapping opens the moved map. Using the map id as request code keeps one PendingIntent per
     * map, and FLAG_UPDATE_CURRENT refreshes its extras if one already exists.
     */
    private void putDoneNotification() {
        Intent showMapNotificationIntent = MapActivity.getShowMapIntent(this.ctx, downloadedMap.getMapId());
        showMapNotificationIntent.putExtra("app_launch_trigger", "map_move_push");
        PendingIntent pi = PendingIntent.getActivity(this.ctx, downloadedMap.getMapId(), showMapNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        showNotification(downloadedMap,
                getNotificationTemplate().setContentText(this.ctx.getString(R.string.notification_move_complete))
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setContentIntent(pi)
                        .build()
        );
    }

    /**
     * errorText is a string resource id. With request code 0, every map's error notification
     * shares one PendingIntent to the default map screen.
     */
    private void putErrorNotification(int errorText) {
        PendingIntent pi = PendingIntent.getActivity(this.ctx, 0, MapActivity.getDefaultIntent(this.ctx), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        showNotification(downloadedMap,
                getNotificationTemplate().setContentText(this.ctx.getString(errorText))
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setContentIntent(pi)
                        .build()
        );
    }

    @Override
    protected Pair<Integer, Throwable> doInBackground(Void... unused) {
        Logger.d("MapMoveTask.doInBackground(mapId=" + downloadedMap.getMapId() + ")");

        // Declared outside the try so the finally block can delete the temporary files of whatever
        // tasks were created before a failure.
        List<FileMoveTask> tasks = new ArrayList<>();
        // Set only when source and target are the same directory; it suppresses the failure
        // notification in finally.
        boolean unchanged = false;
        try {
            // Dir sanity check
            File mapRootDir = this.downloadedMap.getRootDir();
            if (mapRootDir == null || this.targetRootDir == null) {
                Logger.e("MapMoveTask.doInBackground(mapId=" + downloadedMap.getMapId() + ")", "getting root directories failed: mapRootDir=" + mapRootDir + ", targetRootDir=" + this.targetRootDir);
                return new Pair<Integer, Throwable>(2,
                        new IOException("getting root directories failed: mapRootDir=" + mapRootDir + ", targetRootDir=" + this.targetRootDir));
            }
            // Canonical paths make two spellings of one directory compare equal, for example one
            // reached through a symbolic link. newStatus still holds the original status, so
            // finally restores it.
            if (mapRootDir.getCanonicalPath().equals(this.targetRootDir.getCanonicalPath())) {
                Logger.d("MapMoveTask.doInBackground(mapId=" + downloadedMap.getMapId() + ")",
                        "nothing to do");
                unchanged = true;
                return new Pair<Integer, Throwable>(0, null);
            }

            // newStatus still equals the status read in the constructor here, so this tests the
            // map's status from before the move was requested.
            if (newStatus == DownloadedMap.Status.MEDIA_MISSING) {
                // only point the map to the new root directory
                Logger.d("MapMoveTask.doInBackground(mapId=" + downloadedMap.getMapId() + ")",
                        "nothing to do for a map with MEDIA_MISSING state");

                // No files are copied. The finally block persists this root directory together
                // with UNEXPECTEDLY_MISSING.
                downloadedMap.setRootDir(this.targetRootDir);
                newStatus = DownloadedMap.Status.UNEXPECTEDLY_MISSING;
                return new Pair<Integer, Throwable>(0, null);
            }

            // indicate that we're moving
            putInProgressNotification();

            // Built from the same available map but rooted at the target, so each getter yields
            // the target path for the file that downloadedMap yields at the source.
            DownloadedMap movedMap = new DownloadedMap(availableMap);
            movedMap.setRootDir(this.targetRootDir);

            // prepare move tasks for map files
            try {
                // A null name makes addFileMoveTask throw, so the whole move aborts with code 2
                // before anything is copied.
                addFileMoveTask(tasks, downloadedMap.getAlgoliaIndexFile(), movedMap.getAlgoliaIndexFile());
                addFileMoveTask(tasks, downloadedMap.getStationsFile(), movedMap.getStationsFile());
                addFileMoveTask(tasks, downloadedMap.getTilesFile(), movedMap.getTilesFile());
                addFileMoveTask(tasks, downloadedMap.getUlmdbFile(), movedMap.getUlmdbFile());
            } catch (IOException e) {
                Logger.e("MapMoveTask.doInBackground(mapId=" + downloadedMap.getMapId() + ")", "getting map filenames failed:", e);
                return new Pair<Integer, Throwable>(2, e);
            }

            // prepare move tasks for wiki files/dirs
            try {
                // Only these five languages are moved. A downloaded wiki is either a single file,
                // which is moved as is, or an unpacked directory, which is zipped into the target
                // wiki file. When neither exists, the language is marked not downloaded, and
                // finally persists that flag.
                for (final String wikiLanguage : new String[]{"en", "de", "fr", "es", "it"}) {
                    if (downloadedMap.isWikiDownloaded(wikiLanguage)) {
                        File wikiFile = downloadedMap.getWikiFile(wikiLanguage);
                        if (wikiFile == null) {
                            throw new IOException("Wiki file for " + wikiLanguage + " is null");
                        }
                        if (wikiFile.exists()) {
                            addFileMoveTask(tasks, wikiFile, movedMap.getWikiFile(wikiLanguage));
                        } else {
                            File wikiDir = downloadedMap.getWikiDir(wikiLanguage);
                            if (wikiDir == null) {
                                throw new IOException("Wiki dir for " + wikiLanguage + " is null");
                            }
                            if (wikiDir.exists() && wikiDir.isDirectory()) {
                                addDirectoryZipTask(tasks, wikiDir, movedMap.getWikiFile(wikiLanguage));
                            } else {
                                downloadedMap.setWikiIsDownloaded(wikiLanguage, false);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Logger.e("MapMoveTask.doInBackground(mapId=" + downloadedMap.getMapId() + ")", "getting wiki filenames failed:", e);
                return new Pair<Integer, Throwable>(3, e);
            }

            // setup progress listener
            long totalBytes = 0;
            // Sums the sizes of all sources. For example, 300 and 700 bytes give 1000, so progress
            // is measured across all files rather than per file.
            for (FileMoveTask t : tasks) {
                totalBytes += t.getSourceBytes();
            }
            mapManageProgressListener.setTotalBytes((int)totalBytes);

            // stays failed unless the move completes
            newStatus = DownloadedMap.Status.MOVE_FAILED;

            downloadedMap.setStatus(DownloadedMap.Status.MOVING);
            downloadedMap.persist(cr);
            downloadedMap.sendChangeBroadcast(localBroadcastManager);

            // make sure that the global article.css is there
            File globalWikiDir = mapManager.getDownloadedWikiDirectory();
            // Creates the shared wiki directory and copies the stylesheet asset only when the
            // stylesheet is missing. mkdirs can return false if the directory appears
            // concurrently, so existence is checked again before failing. That IOException reaches
            // the outer catch and yields -1.
            if (globalWikiDir != null && !new File(globalWikiDir, "article.css").exists()) {
                if (!globalWikiDir.exists() && !globalWikiDir.mkdirs()) {
                    if (!globalWikiDir.exists()) {
                        throw new IOException("Could not create wiki directory");
                    }
                }
                FileHelper.copyAssetsFile(ctx, MapManager.ASSETS_WIKI_CSS_FILE, globalWikiDir);
            }

            // do the copy, i.e. write to a temporary file, then later move the file to it's final destination
            try {
                // Two phases: every source is copied to its temporary file before any target is
                // replaced. A failed or cancelled copy therefore leaves all sources untouched, and
                // finally removes the partial temporaries.
                for (FileMoveTask t : tasks) {
                    t.copy(mapManageProgressListener); // throws IOException if an error occurs
                }

                for (FileMoveTask t : tasks) {
                    t.moveToFinalLocation(); // throws IOException if an error occurs
                }
            } catch (IOException e) {
                Logger.e("MapMoveTask.doInBackground(mapId=" + downloadedMap.getMapId() + ")", "copy/move failed:", e);
                return new Pair<Integer, Throwable>(ERROR_MAP_MOVE, e);
            } catch (CancellationException e) {
                // Cancellation is reported as code 1 with no throwable, so onPostExecute does not
                // track it.
                return new Pair<Integer, Throwable>(1, null);
            }

            // The root is switched only after all renames succeeded; until then the stored root
            // still points at the intact sources.
            downloadedMap.setRootDir(this.targetRootDir);

            downloadedMap.setStatus(DownloadedMap.Status.UNZIPPING);
            downloadedMap.persist(cr);
            downloadedMap.sendChangeBroadcast(localBroadcastManager);

            newStatus = DownloadedMap.Status.DOWNLOADED_UPTODATE;

            putInstallNotification();

            // try to delete source files, failures are only logged
            for (FileMoveTask t : tasks) {
                try {
                    t.deleteSource();
                } catch (IOException e) {
                    Logger.e("MapMoveTask.doInBackground(mapId=" + downloadedMap.getMapId() + ")", "deleting source file failed: " + t.from.getAbsolutePath(), e);
                }
            }

            return new Pair<Integer, Throwable>(0, null);
        } catch (Throwable t) {
            Logger.e("MapMoveTask.doInBackground(mapId=" + downloadedMap.getMapId() + ")", "Map Move failed", t);
            return new Pair<Integer, Throwable>(-1, t);
        } finally {
            // Runs after every return above. It removes temporary files left by a failed copy or
            // rename; after success they have already been renamed away, so deleteTmpFile finds
            // none.
            for (FileMoveTask t : tasks) {
                t.deleteTmpFile();
            }

            if (newStatus == DownloadedMap.Status.DOWNLOADED_UPTODATE) {
                putDoneNotification();
            } else if (!unchanged) {
                putErrorNotification(R.string.notification_move_failed);
            }

            // Persists and broadcasts the final status so the map does not stay in
            // WAITING_FOR_MOVE or MOVING after the task ends.
            downloadedMap.setStatus(newStatus);
            downloadedMap.persist(cr);
            downloadedMap.sendChangeBroadcast(localBroadcastManager);
        }
    }

    @Override
    protected void onPostExecute(Pair<Integer, Throwable> integerThrowableResult) {
        super.onPostExecute(integerThrowableResult);
        // Only non-zero codes that carry a throwable are tracked, which excludes success, nothing
        // to do and cancellation.
        if (integerThrowableResult != null && integerThrowableResult.first != null && integerThrowableResult.first.intValue() != 0 && integerThrowableResult.second != null) {
            // log some errors
            TrackingManager.getInstance().logException(new IOException("Map Move failed", integerThrowableResult.second));
        }
    }

    /**
     * Both paths must be non-null; the IOException aborts the surrounding preparation step with
     * that step's error code.
     */
    private void addFileMoveTask(List<FileMoveTask> tasks, File from, File to) throws IOException {
        if (from == null || to == null) {
            throw new IOException("Cannot add task: from=" + from + ", to=" + to);
        }
        tasks.add(new FileMoveTask(from, to));
    }

    private void addDirectoryZipTask(List<FileMoveTask> tasks, File from, File to) throws IOException {
        if (from == null || to == null) {
            throw new IOException("Cannot add task: from=" + from + ", to=" + to);
        }
        tasks.add(new DirectoryZipTask(from, to));
    }

    /**
     * Receives an overall percentage. The same value goes to a local broadcast keyed by map id and
     * to the determinate notification bar.
     */
    @Override
    public void onProgressUpdated(int progressPercent) {
        // broadcast progress
        Intent progressIntent = new Intent("download_map.progress_update");
        progressIntent.putExtra("map_id", downloadedMap.getMapId());
        progressIntent.putExtra("download_map.progress", progressPercent);

        localBroadcastManager.sendBroadcast(progressIntent);

        updateInProgressNotification(progressPercent);
    }

    /**
     * Copies one source to a temporary file beside its target, then renames it onto the target.
     * Keeping the temporary in the target's directory makes the final step a rename within one
     * directory.
     */
    private class FileMoveTask {
        protected final File from, to;
        protected final File tmp;

        FileMoveTask(File from, File to) {
            this.from = from;
            this.to = to;
            // A target named x gets the temporary x.tmp in the same directory.
            this.tmp = new File(to.getParentFile(), to.getName() + ".tmp");
        }

        long getSourceBytes() {
            return FileHelper.length(this.from);
        }

        void copy(MapManageProgressListener progressListener) throws IOException, CancellationException {
            // A missing source is skipped here and by the rename and delete steps too, so a map
            // lacking one of its files still moves.
            if (!this.from.exists()) {
                return;
            }
            // Adds this file's copied bytes to the listener's offset, so the next file's progress
            // continues from where this one ended against the shared total.
            progressListener.addToOffset((int)FileHelper.copy(this.from, this.tmp, progressListener));
            Logger.d("FileMoveTask.copy(mapId=" + downloadedMap.getMapId() + ")", "copied " + this.from.getAbsolutePath() + " to " + this.tmp.getAbsolutePath());
        }

        void moveToFinalLocation() throws IOException {
            if (!this.from.exists()) {
                return;
            }

            // An existing target is removed first because File.renameTo does not reliably
            // overwrite an existing file on every platform.
            if (this.to.exists()) {
                if (!FileHelper.delete(this.to)) {
                    throw new IOException("target file existed and could not be removed");
                }
            }

            if (!tmp.renameTo(this.to)) {
                throw new IOException("couldn't rename file");
            } else {
                Logger.d("FileMoveTask.moveToFinalLocation(mapId=" + downloadedMap.getMapId() + ")", "renamed " + this.tmp.getAbsolutePath() + " to " + to.getAbsolutePath());
            }
        }

        void deleteSource() throws IOException {
            if (!this.from.exists()) {
                return;
            }

            if (!FileHelper.delete(this.from)) {
                throw new IOException("Could not delete source file");
            } else {
                Logger.d("FileMoveTask.deleteSource(mapId=" + downloadedMap.getMapId() + ")", "deleted " + this.from.getAbsolutePath());
            }
        }

        /**
         * Called from finally for every task. A failure is only logged, so cleanup of the
         * remaining tasks continues.
         */
        void deleteTmpFile() {
            if (!this.tmp.exists()) {
                return;
            }

            if (!FileHelper.delete(this.tmp)) {
                Logger.e("FileMoveTask.deleteTmpFile(mapId=" + downloadedMap.getMapId() + ")", "Failed to delete temporary file" + this.tmp.getAbsolutePath());
            } else {
                Logger.d("FileMoveTask.deleteTmpFile(mapId=" + downloadedMap.getMapId() + ")", "deleted " + this.tmp.getAbsolutePath());
            }
        }
    }

    /**
     * Moves an unpacked wiki directory by packing it into a zip at the temporary path. The
     * inherited rename and delete steps then place the zip at the target and remove the source
     * directory.
     */
    private class DirectoryZipTask extends FileMoveTask {
        private DirectoryZipTask(File from, File to) {
            super(from, to);
        }

        @Override
        void copy(MapManageProgressListener progressListener) throws IOException, CancellationException {
            // No existence check is needed, because this task is only created for a directory that
            // existed when the tasks were prepared.
            FileHelper.zip(this.from, this.tmp, progressListener);
            Logger.d("FileMoveTask.copy(mapId=" + downloadedMap.getMapId() + ")", "zipped " + this.from.getAbsolutePath() + " to " + this.tmp.getAbsolutePath());
        }
    }
}
