// Stand-in for com.facebook.ads.NativeAd of Facebook Audience Network (not served here): a native ad that loads no ad;
// every load is answered on the main thread with onError(this, AdError.NO_FILL).
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements Ad {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private NativeAdListener adListener;
    private boolean destroyed;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                NativeAdListener listener = adListener;
                if (!destroyed && listener != null) {
                    listener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public String getAdHeadline() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public void registerViewForInteraction(View view, MediaView mediaView, ImageView adIconView, List<View> clickableViews) {
    }

    public void unregisterView() {
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
