// Stand-in for com.facebook.ads.AdChoicesView of Facebook Audience Network (not served here): an empty view in place
// of the "AdChoices" badge of a native ad.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdChoicesView extends LinearLayout {

    public AdChoicesView(Context context, NativeAd nativeAd) {
        super(context);
    }
}
