/*
 * Callback interface that receives download progress as a long value.
 */
package com.elbedor.android.lib.ui.listeners;

public interface FileDownloadProgressListener {
    public void publishProgress(long progress);
}
