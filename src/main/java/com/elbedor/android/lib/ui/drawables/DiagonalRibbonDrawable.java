/*
 * Draws a corner ribbon at the top-right of the canvas: a right isosceles triangle with legs along
 * the top and right edges, or, when text is set, a band along its hypotenuse just thick enough for
 * the text. draw first shrinks the text size until fitBoxInTriangle accepts the padded text box,
 * then derives the band's inner corners from that box's height, builds fading shadow strips along
 * both long edges and renders shadows, ribbon and text in that order. The chained setters only
 * store values, which take effect on the next draw.
 */
package com.elbedor.android.lib.ui.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.elbedor.android.lib.common.helpers.DeviceHelper;

public class DiagonalRibbonDrawable extends Drawable {

    private static final float SQRT_TWO = (float) Math.sqrt(2);

    /**
     * Defaults in pixels, converted from dp by DeviceHelper.dpToPx once when the class loads.
     */
    private static final float DEFAULT_MIN_TEXT_SIZE = DeviceHelper.dpToPx(10.0f);
    private static final float DEFAULT_DESIRED_TEXT_SIZE = DeviceHelper.dpToPx(16.0f);
    private static final float DEFAULT_SHADOW_WIDTH = DeviceHelper.dpToPx(6.0f);
    private static final float DEFAULT_MAX_SIDELENGTH = DeviceHelper.dpToPx(1000.0f);
    private static final float DEFAULT_TEXT_PADDING_HORIZONTAL = DeviceHelper.dpToPx(2.0f);
    private static final float DEFAULT_TEXT_PADDING_VERTICAL = DeviceHelper.dpToPx(6.0f);

    private String text;
    private float desiredTextSize;
    private float minTextSize;
    private float shadowWidth;
    private float maxSideLength;
    private float textPaddingHorizontal;
    private float textPaddingVertical;
    /**
     * Paths, paints and the bounds rect are allocated once and reset on every draw.
     */
    private final Path ribbonPath;
    private final Paint ribbonPaint;
    private final Path textPath;
    private final Paint textPaint;
    private final Rect textBounds;
    private final Path shadowPathLower;
    private final Path shadowPathUpper;
    private final Paint shadowPaintLower;
    private final Paint shadowPaintUpper;

    public DiagonalRibbonDrawable(int backgroundColor, int textColor, String text) {
        this.text = text;
        this.minTextSize = DEFAULT_MIN_TEXT_SIZE;
        this.desiredTextSize = DEFAULT_DESIRED_TEXT_SIZE;
        this.shadowWidth = DEFAULT_SHADOW_WIDTH;
        this.maxSideLength = DEFAULT_MAX_SIDELENGTH;
        this.textPaddingHorizontal = DEFAULT_TEXT_PADDING_HORIZONTAL;
        this.textPaddingVertical = DEFAULT_TEXT_PADDING_VERTICAL;
        ribbonPath = new Path();

        ribbonPaint = new Paint();
        ribbonPaint.setColor(backgroundColor);

        textPath = new Path();

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);


        textBounds = new Rect();

        shadowPaintLower = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        shadowPaintUpper = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        shadowPathLower = new Path();
        shadowPathUpper = new Path();
    }

    @Override
    public void setAlpha(int alpha) {
        ribbonPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        shadowPaintLower.setAlpha(alpha);
        shadowPaintUpper.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        ribbonPaint.setColorFilter(cf);
        textPaint.setColorFilter(cf);
        shadowPaintLower.setColorFilter(cf);
        shadowPaintUpper.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    /**
     * Setters return this for chaining and do not invalidate, so a visible drawable shows the
     * change only when something else triggers a redraw.
     */
    public DiagonalRibbonDrawable setRibbonColor(int ribbonColor) {
        ribbonPaint.setColor(ribbonColor);
        return this;
    }

    public DiagonalRibbonDrawable setTextColor(int textColor) {
        textPaint.setColor(textColor);
        return this;
    }

    public DiagonalRibbonDrawable setDesiredTextSize(float desiredTextSize) {
        this.desiredTextSize = desiredTextSize;
        return this;
    }

    public DiagonalRibbonDrawable setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        return this;
    }

    public DiagonalRibbonDrawable setText(String text) {
        this.text = text;
        return this;
    }

    public DiagonalRibbonDrawable setShadowWidth(float shadowWidth) {
        this.shadowWidth = shadowWidth;
        return this;
    }

    public DiagonalRibbonDrawable setMaxSideLength(float maxSideLength) {
        this.maxSideLength = maxSideLength;
        return this;
    }

    public DiagonalRibbonDrawable setTextPaddingHorizontal(float textPaddingHorizontal) {
        this.textPaddingHorizontal = textPaddingHorizontal;
        return this;
    }

    public DiagonalRibbonDrawable setTextPaddingVertical(float textPaddingVertical) {
        this.textPaddingVertical = textPaddingVertical;
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        // Size comes from the canvas, not from getBounds, so the ribbon sits in the canvas's
        // top-right corner whatever bounds the drawable has.
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // The triangle's legs equal the shorter canvas side, capped at maxSideLength.
        final float sideLength = Math.min(Math.min(width, height), maxSideLength);

        // Corners of the ribbon; the inner ones are moved once the text size is known
        PointF cornerLeft = new PointF(width - sideLength, 0);
        PointF cornerTop = new PointF(width, 0);
        PointF cornerTopInner = new PointF(width, 0);
        PointF cornerRight = new PointF(width, sideLength);

        boolean skipUpperShadow = true;
        if (text != null) {
            float textSize = desiredTextSize;
            // Paddings are rounded up to whole pixels because they are added to an integer Rect.
            int textPaddingHorizontal = (int) Math.ceil(this.textPaddingHorizontal);
            int textPaddingVertical = (int) Math.ceil(this.textPaddingVertical);

            // Tries sizes from desiredTextSize down in 1 px steps and stops at the first whose
            // padded box fits. If none fits, the smallest size tried that is not below minTextSize
            // is kept along with its box; if desiredTextSize is already below minTextSize, only
            // that size is tried.
            do {
                textPaint.setTextSize(textSize);
                textPaint.getTextBounds(text, 0, text.length(), textBounds);

                textBounds.left -= textPaddingHorizontal;
                textBounds.right += textPaddingHorizontal;
                textBounds.top -= textPaddingVertical;
                textBounds.bottom += textPaddingVertical;

                if (fitBoxInTriangle(sideLength, textBounds)) {
                    break;
                }

                textSize -= 1;
            }
            while (textSize >= minTextSize);

            // Moving a corner sqrt(2)·h along a 45-degree edge shifts the inner edge h away from
            // the hypotenuse, so the band is exactly as thick as the padded box. With h = 20 the
            // top corner moves 28.3 px right and the right corner 28.3 px up.
            float textOffset = SQRT_TWO * textBounds.height();
            cornerTop.x = cornerLeft.x + textOffset;
            cornerTopInner.y = cornerRight.y - textOffset;
            // The upper shadow is drawn only when a band of positive thickness exists; without
            // text the ribbon is the full triangle and has no inner edge.
            skipUpperShadow = !(textOffset > 0);
        }

        // Without text cornerTop and cornerTopInner both sit at the canvas corner, making this the
        // full triangle; with text it is the four-sided band along the hypotenuse.
        ribbonPath.reset();
        ribbonPath.moveTo(cornerLeft.x, cornerLeft.y);
        ribbonPath.lineTo(cornerTop.x, cornerTop.y);
        ribbonPath.lineTo(cornerTopInner.x, cornerTopInner.y);
        ribbonPath.lineTo(cornerRight.x, cornerRight.y);
        ribbonPath.close();


        // For a 45-degree edge, shadowWidth·sqrt(2) is the offset along one axis that moves the
        // edge shadowWidth outward, and shadowWidth/sqrt(2) is each axis component of a
        // perpendicular step of length shadowWidth. With shadowWidth 6 px these are about 8.5 and
        // 4.2.
        float shadowWidthSquareDiagonal = shadowWidth / SQRT_TWO;
        float shadowSquareDiagonal = shadowWidth * SQRT_TWO;
        PointF shadowLowerCornerLeftOuter = new PointF(cornerLeft.x - shadowSquareDiagonal, cornerLeft.y);
        // The inner corners reach 2 px under the ribbon so no gap shows between shadow and ribbon
        // edge; the ribbon, drawn afterwards, covers the overlap.
        PointF shadowLowerCornerLeftInner = new PointF(cornerLeft.x + 2, cornerLeft.y);
        PointF shadowLowerCornerRightInner = new PointF(cornerRight.x, cornerRight.y - 2);
        PointF shadowLowerCornerRightOuter = new PointF(cornerRight.x, cornerRight.y + shadowSquareDiagonal);

        shadowPathLower.reset();
        shadowPathLower.moveTo(shadowLowerCornerLeftOuter.x, shadowLowerCornerLeftOuter.y);
        shadowPathLower.lineTo(shadowLowerCornerLeftInner.x, shadowLowerCornerLeftInner.y);
        shadowPathLower.lineTo(shadowLowerCornerRightInner.x, shadowLowerCornerRightInner.y);
        shadowPathLower.lineTo(shadowLowerCornerRightOuter.x, shadowLowerCornerRightOuter.y);
        shadowPathLower.close();

        // Fades from translucent black at the hypotenuse to transparent one shadowWidth down-left
        // of it; CLAMP keeps everything farther out transparent.
        shadowPaintLower.setShader(
                new LinearGradient(
                        shadowLowerCornerLeftInner.x,
                        shadowLowerCornerLeftInner.y,
                        shadowLowerCornerLeftInner.x - shadowWidthSquareDiagonal,
                        shadowLowerCornerLeftInner.y + shadowWidthSquareDiagonal,
                        0x30000000,
                        0x00000000,
                        Shader.TileMode.CLAMP));

        if (!skipUpperShadow) {
            // Mirror of the lower strip on the band's inner edge, reaching toward the canvas
            // corner, with the same 2 px overlap under the ribbon and a gradient running up-right.
            PointF shadowUpperCornerRightInner = new PointF(cornerTop.x - 2, cornerTop.y);
            PointF shadowUpperCornerRightOuter = new PointF(cornerTop.x + shadowSquareDiagonal, cornerTop.y);
            PointF shadowUpperCornerLeftInner = new PointF(cornerTopInner.x, cornerTopInner.y - shadowSquareDiagonal);
            PointF shadowUpperCornerLeftOuter = new PointF(cornerTopInner.x, cornerTopInner.y + 2);

            shadowPathUpper.reset();
            shadowPathUpper.moveTo(shadowUpperCornerRightInner.x, shadowUpperCornerRightInner.y);
            shadowPathUpper.lineTo(shadowUpperCornerRightOuter.x, shadowUpperCornerRightOuter.y);
            shadowPathUpper.lineTo(shadowUpperCornerLeftInner.x, shadowUpperCornerLeftInner.y);
            shadowPathUpper.lineTo(shadowUpperCornerLeftOuter.x, shadowUpperCornerLeftOuter.y);
            shadowPathUpper.close();

            shadowPaintUpper.setShader(
                new LinearGradient(
                    shadowUpperCornerRightInner.x,
                    shadowUpperCornerRightInner.y,
                    shadowUpperCornerRightInner.x + shadowWidthSquareDiagonal,
                    shadowUpperCornerRightInner.y - shadowWidthSquareDiagonal,
                    0x30000000,
                    0x00000000,
                    Shader.TileMode.CLAMP));
        }

        if (text != null) {
            // The text baseline runs parallel to the hypotenuse, the textPaddingVertical field
            // inside it, from the top edge to the right edge; glyphs rise from it toward the
            // corner.
            PointF textTop = new PointF(cornerLeft.x + textPaddingVertical * SQRT_TWO, cornerLeft.y);
            PointF textBottom = new PointF(cornerRight.x, cornerRight.y - textPaddingVertical * SQRT_TWO);

            textPath.reset();
            textPath.moveTo(textTop.x, textTop.y);
            textPath.lineTo(textBottom.x, textBottom.y);
        }

        // Shadows go first so the ribbon covers their overlapping strips, and text goes last, on
        // top of the ribbon.
        canvas.drawPath(shadowPathLower, shadowPaintLower);
        if (!skipUpperShadow) {
            canvas.drawPath(shadowPathUpper, shadowPaintUpper);
        }
        canvas.drawPath(ribbonPath, ribbonPaint);
        if (text != null) {
            // The center alignment set in the constructor places the text in the middle of the
            // path.
            canvas.drawTextOnPath(text, textPath, 0, 0, textPaint);
        }
    }

    /**
     * Tests whether a box resting on the hypotenuse fits inside the right isosceles triangle. A
     * line parallel to the hypotenuse at distance h is 2h shorter, so a box of width w and height
     * h fits when h < (side·sqrt(2) − w)/2. For side 100 and an 80×20 box: 141.4 − 80 = 61.4, half
     * is 30.7 > 20, so it fits.
     */
    private boolean fitBoxInTriangle(float sideLength, Rect boxBounds) {
        int boxWidth = boxBounds.width();
        int boxHeight = boxBounds.height();

        // A box wider than the hypotenuse never fits, whatever its height.
        if (sideLength * SQRT_TWO < boxWidth) {
            return false;
        }

        float freeWidth = sideLength * SQRT_TWO - boxWidth;
        float remainingHeight = freeWidth / 2;

        return remainingHeight > boxHeight;
    }
}
