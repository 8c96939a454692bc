package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import java.util.Random;

/**
 * An ImageView that shows its image with the "Ken Burns" effect: it slowly pans and zooms from one part of the image
 * to another, one transition after the other, always filling the view.
 */
public class KenBurnsView extends ImageView {

    private static final long TRANSITION_DURATION = 10000L;
    private static final float MAX_ZOOM = 1.5f;

    private final Random random = new Random();
    private final Matrix drawMatrix = new Matrix();
    private final RectF viewRect = new RectF();
    private final RectF drawableRect = new RectF();
    private final RectF currentRect = new RectF();
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    /** the part of the drawable shown at the start and at the end of the running transition */
    private RectF startRect;
    private RectF endRect;
    private long transitionStart;

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        restart();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        restart();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        restart();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            viewRect.set(0, 0, getWidth(), getHeight());
            drawableRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

            long now = SystemClock.uptimeMillis();
            if (startRect == null) {
                startRect = randomRect();
                endRect = randomRect();
                transitionStart = now;
            }
            float t = (now - transitionStart) / (float) TRANSITION_DURATION;
            if (t >= 1f) {
                // the next transition starts where the last one ended
                startRect = endRect;
                endRect = randomRect();
                transitionStart = now;
                t = 0f;
            }
            float f = interpolator.getInterpolation(t);
            currentRect.set(
                    startRect.left + f * (endRect.left - startRect.left),
                    startRect.top + f * (endRect.top - startRect.top),
                    startRect.right + f * (endRect.right - startRect.right),
                    startRect.bottom + f * (endRect.bottom - startRect.bottom));

            drawMatrix.setRectToRect(currentRect, viewRect, Matrix.ScaleToFit.FILL);
            setImageMatrix(drawMatrix);
            super.onDraw(canvas);
            postInvalidateOnAnimation();
        } else {
            super.onDraw(canvas);
        }
    }

    private void restart() {
        startRect = null;
        endRect = null;
        invalidate();
    }

    /**
     * @return a random part of the drawable with the view's aspect ratio, zoomed in by 1 to MAX_ZOOM
     */
    private RectF randomRect() {
        float viewRatio = viewRect.width() / viewRect.height();
        float width = drawableRect.width();
        float height = width / viewRatio;
        if (height > drawableRect.height()) {
            height = drawableRect.height();
            width = height * viewRatio;
        }
        float zoom = 1f + random.nextFloat() * (MAX_ZOOM - 1f);
        width /= zoom;
        height /= zoom;
        float left = random.nextFloat() * (drawableRect.width() - width);
        float top = random.nextFloat() * (drawableRect.height() - height);
        return new RectF(left, top, left + width, top + height);
    }
}
