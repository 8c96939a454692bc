/*
 * Forwards AdMob load results to the given BannerAdCallback and logs every ad lifecycle event. A
 * click also sends an "Ad_click" tracking event.
 */
package com.elbedor.android.lib.ui.helpers.admob

import com.google.android.gms.ads.AdListener
import com.elbedor.android.lib.Logger
import com.elbedor.android.lib.common.tracking.TrackingManager

class AdmobAdListner(private val callback: BannerAdCallback) : AdListener() {

    override fun onAdLoaded() {
        Logger.d("AdmobAdListner.onAdLoaded")
        callback.onAdLoaded()
    }

    /**
     * Only the integer error code is passed on, and nothing here retries the load.
     */
    override fun onAdFailedToLoad(errorCode: Int) {
        Logger.d("AdmobAdListner.onAdFailedToLoad")
        callback.onAdFailedToLoad(errorCode)
    }

    override fun onAdOpened() {
        Logger.d("AdmobAdListner.onAdOpened")
    }
    override fun onAdClicked() {
        Logger.d("AdmobAdListner.onAdClicked")
        // The event attributes are fixed strings: map screen, bottom placement, banner type. They
        // are sent the same way wherever this listener is attached.
        TrackingManager.instance.tagEvent("Ad_click", "screen", "map_screen", "placement", "bottom", "type", "banner_ad")
    }

    override fun onAdLeftApplication() {
        Logger.d("AdmobAdListner.onAdLeftApplication")
    }
    override fun onAdClosed() {
        Logger.d("AdmobAdListner.onAdClosed")
    }
}
