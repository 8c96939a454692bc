/*
 * Runnable that passes a possibly null throwable to the Crashlytics exception-recording helper.
 */
package com.elbedor.android.lib.common.tracking

internal class CrashlyticsRecordExceptionTask(
    private val throwable: Throwable?,
) : Runnable {

    override fun run() {
        TrackingManager.FirebaseHelper.crashlyticsRecordException(throwable)
    }
}
