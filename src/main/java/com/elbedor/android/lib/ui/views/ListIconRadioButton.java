/*
 * A radio button built from a layered selector drawable that can swap in a list icon and tint the
 * selector bar with one color; unlike ListColorRadioButton, it keeps the normal radio drawing.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

import com.elbedor.android.lib.R;

public class ListIconRadioButton extends AppCompatRadioButton {

    public ListIconRadioButton(Context context) {
        super(context);
        init(context, null, Color.TRANSPARENT);
    }

    public ListIconRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null, Color.TRANSPARENT);
    }

    public ListIconRadioButton(Context context, Drawable icon, int color) {
        super(context);
        init(context, icon, color);
    }

    private void init(Context context, Drawable icon, int color) {
        // mutate() keeps the icon swap and tint on this button's own copy rather than on shared
        // resource state.
        LayerDrawable buttonDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.btn_edit_list_icon_selector).mutate();

        // A null icon, as passed by the XML constructors, keeps the resource's default icon layer.
        if (icon != null) {
            buttonDrawable.setDrawableByLayerId(R.id.bm_list_icon, icon);
        }
        // Only the selector bar is tinted, so the icon keeps its own colors; TRANSPARENT leaves
        // the bar as it is in the resource.
        if (color != Color.TRANSPARENT) {
            Drawable colorDrawable = buttonDrawable.findDrawableByLayerId(R.id.selector_bar);
            colorDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        setButtonDrawable(buttonDrawable);
    }
}
