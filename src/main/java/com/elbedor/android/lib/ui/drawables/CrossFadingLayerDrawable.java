/*
 * Cycles endlessly through its layers, cross-fading each into the next, once startTransition has
 * set a duration. Each frame derives the pair of layers and their blend from the time since start,
 * then invalidates itself to request the next frame.
 */
package com.elbedor.android.lib.ui.drawables;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;

public class CrossFadingLayerDrawable extends LayerDrawable {
    private long startTimeMillis;
    private long animationDurationMillis;

    public CrossFadingLayerDrawable(Drawable[] layers) {
        super(layers);
    }

    public void startTransition(long animationDurationMillis) {
        this.startTimeMillis = SystemClock.uptimeMillis();
        this.animationDurationMillis = animationDurationMillis;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // Zero duration, the state before startTransition or after startTransition(0), draws all
        // layers stacked as LayerDrawable does.
        if (animationDurationMillis == 0) {
            super.draw(canvas);
        }
        else {
            int layers = getNumberOfLayers();
            // Elapsed time wraps at the duration and maps onto 0..layers. With 3 layers and 3000
            // ms, 4500 ms gives 1500/3000*3 = 1.5: layer 1 at alpha 127 under layer 2 at alpha
            // 127; the last layer fades back into layer 0.
            float position = (float) (SystemClock.uptimeMillis() - startTimeMillis) % animationDurationMillis / animationDurationMillis * layers;
            float overlap = position % 1.0f;
            int nextFirst = (((int) (position + 1.0f)) % layers);
            Drawable d1 = getDrawable((int) position);
            Drawable d2 = getDrawable(nextFirst);
            d1.setAlpha((int) ((1.0f - overlap) * 255.0f));
            d1.draw(canvas);
            d2.setAlpha((int) (overlap * 255.0f));
            d2.draw(canvas);

            invalidateSelf();
        }
    }
}
