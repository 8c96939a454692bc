// Stand-in for com.facebook.ads.MediaView of Facebook Audience Network (not served here): an empty view where the
// ad's media would be shown.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
