/*
 * The contract a banner host implements to request ads and receive load results.
 */
package com.elbedor.android.lib.ui.helpers.admob

interface BannerAdCallback {

    fun loadAd()
    fun onAdLoaded()
    fun onAdFailedToLoad(errorCode: Int)
}
