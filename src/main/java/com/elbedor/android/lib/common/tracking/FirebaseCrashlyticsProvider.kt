package com.elbedor.android.lib.common.tracking

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.elbedor.android.lib.Logger

/**
 * Provides the FirebaseCrashlytics instance, or null if it is accessed before init.
 */
internal object FirebaseCrashlyticsProvider : () -> FirebaseCrashlytics? {
    override fun invoke() = try {
        FirebaseCrashlytics.getInstance()
    } catch (exception: IllegalStateException) {
        Logger.d("Tried to access FirebaseCrashlytics before init", exception)
        null
    }
}
