/*
 * A radio button whose look is one layered selector drawable, optionally tinted with a single list
 * color, painted over the full view bounds in place of the normal radio rendering.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

import com.elbedor.android.lib.R;

public class ListColorRadioButton extends AppCompatRadioButton {

    /**
     * Kept so onDraw can paint it directly; it is also handed to setButtonDrawable.
     */
    private LayerDrawable buttonDrawable;

    public ListColorRadioButton(Context context) {
        super(context);
        init(context, Color.TRANSPARENT);
    }

    public ListColorRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, Color.TRANSPARENT);
    }

    public ListColorRadioButton(Context context, int color) {
        super(context);
        init(context, color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is skipped, so no text or default button is drawn; the drawable is
        // stretched to the view's width and height on each draw.
        if(buttonDrawable != null) {
            buttonDrawable.setBounds(0, 0, this.getWidth(), this.getHeight());
            buttonDrawable.draw(canvas);
        }
    }

    private void init(Context context, int color) {
        // mutate() gives this button its own drawable state, so the color filters below do not
        // change other uses of the same resource.
        buttonDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.btn_edit_list_color_selector).mutate();

        // TRANSPARENT keeps the resource colors; any other color tints both the main area and the
        // selector bar, and SRC_IN keeps each layer's shape.
        if (color != Color.TRANSPARENT) {
            Drawable mainColorDrawable = buttonDrawable.findDrawableByLayerId(R.id.main_colored_area);
            mainColorDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Drawable selectorDrawable = buttonDrawable.findDrawableByLayerId(R.id.selector_bar);
            selectorDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        setButtonDrawable(buttonDrawable);
    }
}
