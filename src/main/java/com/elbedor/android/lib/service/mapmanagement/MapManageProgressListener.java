/*
 * Turns byte counts from a file download into percentage updates for its Callback and forwards
 * cancellation queries to it. An accumulated offset is added so progress can span several pieces.
 * setTotalBytes must be called before the numbers mean anything; until then every report is 0%.
 */
package com.elbedor.android.lib.service.mapmanagement;

import com.elbedor.android.lib.common.helpers.FileHelper;

class MapManageProgressListener implements FileHelper.CancelableFileDownloadProgressListener,
        FileHelper.OffsettableFileDownloadProgressListener {

    private final Callback callback;

    /**
     * -1 makes sure the first publishProgress call always reports.
     */
    private int lastProgressPercentage = -1;
    private long totalBytes = -1;
    private long currentByteOffset = 0;

    public interface Callback {

        boolean isCancelled();
        void onProgressUpdated(int progressPercentage);

    }

    MapManageProgressListener(Callback callback) {
        this.callback = callback;
    }

    void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    @Override
    public void addToOffset(long byteOffset) {
        this.currentByteOffset += byteOffset;
    }

    @Override
    public boolean isCancelled() {
        return callback.isCancelled();
    }

    @Override
    public void publishProgress(long currentBytes) {
        long currentTotalBytes = currentBytes + currentByteOffset;
        final long totalBytes = this.totalBytes;
        // Example: an offset of 4000 and currentBytes of 1000 against a total of 10000 give 50.
        final int progressPercentage = (totalBytes > 0)
                ? (int) (currentTotalBytes * 100.0 / totalBytes)
                : 0;
        // Reaching the total reports again even when the percentage is unchanged.
        if ((lastProgressPercentage != progressPercentage) || (currentTotalBytes >= totalBytes)) {
            callback.onProgressUpdated(progressPercentage);
            lastProgressPercentage = progressPercentage;
        }
    }

}
