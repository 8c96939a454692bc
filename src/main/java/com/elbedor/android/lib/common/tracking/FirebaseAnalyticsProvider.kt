package com.elbedor.android.lib.common.tracking

import com.google.firebase.analytics.FirebaseAnalytics
import com.elbedor.android.lib.CityMaps2GoApplication
import com.elbedor.android.lib.Logger

/**
 * Provides the FirebaseAnalytics instance, or null if it is accessed before init.
 */
internal object FirebaseAnalyticsProvider : () -> FirebaseAnalytics? {
    override fun invoke() = try {
        FirebaseAnalytics.getInstance(CityMaps2GoApplication.get())
    } catch (exception: IllegalStateException) {
        Logger.d("Tried to access FirebaseAnalytics before init", exception)
        null
    }
}
