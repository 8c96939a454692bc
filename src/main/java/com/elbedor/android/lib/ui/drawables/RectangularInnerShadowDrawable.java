/*
 * Paints an inner shadow along all four edges of the drawable's bounds, fading from the given
 * color at each edge to transparent shadowWidth pixels inward. Each edge is a trapezoid from the
 * outer edge to an inset rectangle, so neighbouring bands meet along diagonal miters at the
 * corners. Every draw rebuilds the four paths and gradients from the current bounds, so the shadow
 * follows bounds changes without extra calls.
 */
package com.elbedor.android.lib.ui.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RectangularInnerShadowDrawable extends Drawable {
    private final Path topPath;
    private final Path bottomPath;
    private final Path leftPath;
    private final Path rightPath;
    private final Paint topPaint;
    private final Paint bottomPaint;
    private final Paint leftPaint;
    private final Paint rightPaint;
    /**
     * Depth of each band in pixels, taken from the int constructor argument.
     */
    private final float shadowWidth;
    private final int shadowColor;
    private final int shadowTransparency;

    public RectangularInnerShadowDrawable(int color, int width) {
        topPath = new Path();
        bottomPath = new Path();
        leftPath = new Path();
        rightPath = new Path();
        topPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        bottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        shadowColor = color;
        // Same RGB as shadowColor with alpha 0, so each gradient changes only opacity and never
        // drifts toward another color.
        shadowTransparency = Color.argb(0, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor));
        shadowWidth = width;
    }

    /**
     * Alpha and color filter go to all four paints so the bands stay uniform.
     */
    @Override
    public void setAlpha(int alpha) {
        topPaint.setAlpha(alpha);
        bottomPaint.setAlpha(alpha);
        leftPaint.setAlpha(alpha);
        rightPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        topPaint.setColorFilter(cf);
        bottomPaint.setColorFilter(cf);
        leftPaint.setColorFilter(cf);
        rightPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        PointF boundCornerTopLeft = new PointF(bounds.left, bounds.top);
        PointF boundCornerTopRight = new PointF(bounds.right, bounds.top);
        PointF boundCornerBottomRight = new PointF(bounds.right, bounds.bottom);
        PointF boundCornerBottomLeft = new PointF(bounds.left, bounds.bottom);

        // The inset rectangle, shadowWidth in from each side: bounds (0,0,100,50) with width 8
        // give (8,8)-(92,42). If width exceeds half the smaller side, the inner corners pass each
        // other and neighbouring bands overlap.
        PointF innerBoundCornerTopLeft = new PointF(boundCornerTopLeft.x + shadowWidth, boundCornerTopLeft.y + shadowWidth);
        PointF innerBoundCornerTopRight = new PointF(boundCornerTopRight.x - shadowWidth, boundCornerTopRight.y + shadowWidth);
        PointF innerBoundCornerBottomRight = new PointF(boundCornerBottomRight.x - shadowWidth, boundCornerBottomRight.y - shadowWidth);
        PointF innerBoundCornerBottomLeft = new PointF(boundCornerBottomLeft.x + shadowWidth, boundCornerBottomLeft.y - shadowWidth);

        topPath.reset();
        // Top band runs from the outer top edge to the inset top edge, with slanted ends that meet
        // the side bands at the corners.
        topPath.moveTo(boundCornerTopLeft.x, boundCornerTopLeft.y);
        topPath.lineTo(boundCornerTopRight.x, boundCornerTopRight.y);
        topPath.lineTo(innerBoundCornerTopRight.x, innerBoundCornerTopRight.y);
        topPath.lineTo(innerBoundCornerTopLeft.x, innerBoundCornerTopLeft.y);
        topPath.close();
        // The gradient runs vertically from bounds.top to the inset top with x held constant, so
        // only y matters; CLAMP keeps full color outside and full transparency inside.
        topPaint.setShader(new LinearGradient(innerBoundCornerTopLeft.x, boundCornerTopLeft.y, innerBoundCornerTopLeft.x, innerBoundCornerTopLeft.y, shadowColor, shadowTransparency, Shader.TileMode.CLAMP));

        rightPath.reset();
        rightPath.moveTo(boundCornerTopRight.x, boundCornerTopRight.y);
        rightPath.lineTo(boundCornerBottomRight.x, boundCornerBottomRight.y);
        rightPath.lineTo(innerBoundCornerBottomRight.x, innerBoundCornerBottomRight.y);
        rightPath.lineTo(innerBoundCornerTopRight.x, innerBoundCornerTopRight.y);
        rightPath.close();
        // Right band gradient runs horizontally from bounds.right inward to the inset right edge.
        rightPaint.setShader(new LinearGradient(boundCornerTopRight.x, innerBoundCornerTopRight.y, innerBoundCornerTopRight.x, innerBoundCornerTopRight.y, shadowColor, shadowTransparency, Shader.TileMode.CLAMP));

        bottomPath.reset();
        bottomPath.moveTo(boundCornerBottomRight.x, boundCornerBottomRight.y);
        bottomPath.lineTo(boundCornerBottomLeft.x, boundCornerBottomLeft.y);
        bottomPath.lineTo(innerBoundCornerBottomLeft.x, innerBoundCornerBottomLeft.y);
        bottomPath.lineTo(innerBoundCornerBottomRight.x, innerBoundCornerBottomRight.y);
        bottomPath.close();
        // Bottom band gradient runs from bounds.bottom up to the inset bottom edge.
        bottomPaint.setShader(new LinearGradient(innerBoundCornerBottomRight.x, boundCornerBottomRight.y, innerBoundCornerBottomRight.x, innerBoundCornerBottomRight.y, shadowColor, shadowTransparency, Shader.TileMode.CLAMP));

        leftPath.reset();
        leftPath.moveTo(boundCornerBottomLeft.x, boundCornerBottomLeft.y);
        leftPath.lineTo(boundCornerTopLeft.x, boundCornerTopLeft.y);
        leftPath.lineTo(innerBoundCornerTopLeft.x, innerBoundCornerTopLeft.y);
        leftPath.lineTo(innerBoundCornerBottomLeft.x, innerBoundCornerBottomLeft.y);
        leftPath.close();
        // Left band gradient runs from bounds.left inward to the inset left edge.
        leftPaint.setShader(new LinearGradient(boundCornerTopLeft.x, innerBoundCornerBottomLeft.y, innerBoundCornerBottomLeft.x, innerBoundCornerBottomLeft.y, shadowColor, shadowTransparency, Shader.TileMode.CLAMP));

        // All four bands are drawn on each call; the inset rectangle in the middle is left
        // untouched.
        canvas.drawPath(topPath, topPaint);
        canvas.drawPath(rightPath, rightPaint);
        canvas.drawPath(bottomPath, bottomPaint);
        canvas.drawPath(leftPath, leftPaint);
    }
}
