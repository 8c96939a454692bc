/*
 * Runnable that passes a possibly null screen name to Crashlytics logging.
 */
package com.elbedor.android.lib.common.tracking

internal class CrashlyticsLogScreenTask(
    private val name: String?,
) : Runnable {

    override fun run() {
        TrackingManager.FirebaseHelper.crashlyticsLog(name)
    }
}
