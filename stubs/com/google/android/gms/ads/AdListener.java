// Stand-in for com.google.android.gms.ads.AdListener of the Google Mobile Ads SDK (play-services-ads, not served here):
// the pre-v20 callback set the app overrides; every callback does nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
