/*
 * Builds an AlertDialog whose body is an inflated layout with a text and a call-to-action view,
 * plus optional positive, neutral and negative buttons. Callers configure it through chained
 * setters, each of which stores one value in the fragment's arguments Bundle. onCreateDialog later
 * reads only the keys that were set, so every visual property is optional and the layout's
 * defaults stay otherwise. Colors are stored as color resource ids and resolved through
 * Resources.getColor when the dialog is built. Clicking the call-to-action view runs the
 * subclass's onCtaClick and dismisses the dialog, while the standard buttons report to this
 * fragment as their DialogInterface.OnClickListener, which subclasses implement.
 */
package com.elbedor.android.lib.ui.fragments.supertypes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;

public abstract class ExtraCtaDialog
        extends ElbedorDialogFragment
        implements DialogInterface.OnClickListener {

    /**
     * Keys in the arguments Bundle. The color keys hold color resource ids, not ARGB values,
     * because onCreateDialog passes them to Resources.getColor; the text keys hold CharSequence
     * values.
     */
    private static final String ARG_BODY_TEXT = "body_text";
    private static final String ARG_BODY_TEXT_COLOR = "body_text_color";
    private static final String ARG_BODY_BACKGROUND_COLOR = "body_background_color";
    private static final String ARG_CTA_BUTTON_TEXT = "cta_button_text";
    private static final String ARG_CTA_BUTTON_TEXT_COLOR = "cta_button_text_color";
    private static final String ARG_CTA_BUTTON_BACKGROUND_COLOR = "cta_button_background_color";
    private static final String ARG_POSITIVE_BUTTON_TEXT = "positive_button_text";
    private static final String ARG_NEUTRAL_BUTTON_TEXT = "neutral_button_text";
    private static final String ARG_NEGATIVE_BUTTON_TEXT = "negative_button_text";
    private static final String ARG_BUTTONS_TEXT_COLOR = "buttons_text_color";
    private static final String ARG_BUTTONS_BACKGROUND_COLOR = "buttons_background_color";

    /**
     * Adds the value to the existing arguments, creating the Bundle only on first use so values
     * from earlier setters survive, and returns this so calls can be chained, e.g.
     * setBodyText(t).setCtaButtonText(c). Every other setter follows the same pattern with its own
     * key.
     */
    public ExtraCtaDialog setBodyText(CharSequence bodyText) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putCharSequence(ARG_BODY_TEXT, bodyText);
        setArguments(args);
        return this;
    }

    /**
     * Expects a color resource id; it is resolved only in onCreateDialog, so a raw color value
     * passed here would be looked up as a resource id.
     */
    public ExtraCtaDialog setBodyTextColor(int bodyTextColor) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt(ARG_BODY_TEXT_COLOR, bodyTextColor);
        setArguments(args);
        return this;
    }

    public ExtraCtaDialog setBodyBackgroundColor(int bodyBackgroundColor) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt(ARG_BODY_BACKGROUND_COLOR, bodyBackgroundColor);
        setArguments(args);
        return this;
    }

    public ExtraCtaDialog setCtaButtonText(CharSequence ctaButtonText) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putCharSequence(ARG_CTA_BUTTON_TEXT, ctaButtonText);
        setArguments(args);
        return this;
    }

    public ExtraCtaDialog setCtaButtonTextColor(int ctaButtonTextColor) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt(ARG_CTA_BUTTON_TEXT_COLOR, ctaButtonTextColor);
        setArguments(args);
        return this;
    }

    /**
     * The resolved color fills a rounded rectangle that replaces whatever background the layout
     * gave the call-to-action view.
     */
    public ExtraCtaDialog setCtaButtonBackgroundColor(int ctaButtonBackgroundColor) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt(ARG_CTA_BUTTON_BACKGROUND_COLOR, ctaButtonBackgroundColor);
        setArguments(args);
        return this;
    }

    /**
     * Setting a button text is what adds that button; a button whose text was never set is not
     * created at all.
     */
    public ExtraCtaDialog setPositiveButtonText(CharSequence positiveButtonText) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putCharSequence(ARG_POSITIVE_BUTTON_TEXT, positiveButtonText);
        setArguments(args);
        return this;
    }

    public ExtraCtaDialog setNeutralButtonText(CharSequence neutralButtonText) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putCharSequence(ARG_NEUTRAL_BUTTON_TEXT, neutralButtonText);
        setArguments(args);
        return this;
    }

    public ExtraCtaDialog setNegativeButtonText(CharSequence negativeButtonText) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putCharSequence(ARG_NEGATIVE_BUTTON_TEXT, negativeButtonText);
        setArguments(args);
        return this;
    }

    /**
     * Applied to each standard button present when the dialog is shown; the call-to-action view
     * keeps its own colors.
     */
    public ExtraCtaDialog setButtonsTextColor(int buttonsTextColor) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt(ARG_BUTTONS_TEXT_COLOR, buttonsTextColor);
        setArguments(args);
        return this;
    }

    public ExtraCtaDialog setButtonsBackgroundColor(int buttonsBackgroundColor) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt(ARG_BUTTONS_BACKGROUND_COLOR, buttonsBackgroundColor);
        setArguments(args);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getLifecycleActivity();
        final Resources res = activity.getResources();
        final Bundle args = getArguments();

        // Inflated with a null parent because AlertDialog.Builder.setView attaches it to the
        // dialog later.
        final LinearLayout body = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.dlg_extra_cta_body, null);

        if (args.containsKey(ARG_BODY_BACKGROUND_COLOR)) {
            // Colors only the body view; the same color is applied to the whole window after
            // create, further down.
            body.setBackgroundColor(res.getColor(args.getInt(ARG_BODY_BACKGROUND_COLOR)));
        }

        TextView tvBody = (TextView) body.findViewById(R.id.tv_extra_cta_dialog_body_text);
        if (args.containsKey(ARG_BODY_TEXT)) {
            tvBody.setText(args.getCharSequence(ARG_BODY_TEXT));
        }
        if (args.containsKey(ARG_BODY_TEXT_COLOR)) {
            tvBody.setTextColor(res.getColor(args.getInt(ARG_BODY_TEXT_COLOR)));
        }

        final TextView tvCta = (TextView) body.findViewById(R.id.tv_extra_cta_dialog_cta_button);
        if (args.containsKey(ARG_CTA_BUTTON_TEXT)) {
            tvCta.setText(args.getCharSequence(ARG_CTA_BUTTON_TEXT));
        }
        if (args.containsKey(ARG_CTA_BUTTON_TEXT_COLOR)) {
            tvCta.setTextColor(res.getColor(args.getInt(ARG_CTA_BUTTON_TEXT_COLOR)));
        }
        if (args.containsKey(ARG_CTA_BUTTON_BACKGROUND_COLOR)) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(res.getColor(args.getInt(ARG_CTA_BUTTON_BACKGROUND_COLOR)));
            // 2 dp corner radius via DeviceHelper; the window background below uses the same
            // radius so the two shapes match.
            shape.setCornerRadius(DeviceHelper.dpToPx(2));
            tvCta.setBackground(shape);
        }

        final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity)
                .setView(body);


        if (args.containsKey(ARG_POSITIVE_BUTTON_TEXT)) {
            // All three buttons use this fragment as their listener; the which argument passed to
            // onClick tells BUTTON_POSITIVE, BUTTON_NEUTRAL and BUTTON_NEGATIVE apart.
            dlgBuilder.setPositiveButton(args.getString(ARG_POSITIVE_BUTTON_TEXT), this);
        }
        if (args.containsKey(ARG_NEUTRAL_BUTTON_TEXT)) {
            dlgBuilder.setNeutralButton(args.getString(ARG_NEUTRAL_BUTTON_TEXT), this);
        }
        if (args.containsKey(ARG_NEGATIVE_BUTTON_TEXT)) {
            dlgBuilder.setNegativeButton(args.getString(ARG_NEGATIVE_BUTTON_TEXT), this);
        }

        final Dialog dialog = dlgBuilder.create();

        // Repeats the body color on the window itself, with rounded corners, so the dialog's frame
        // and not only the body view shows it. getWindow can return null, hence the check.
        if (args.containsKey(ARG_BODY_BACKGROUND_COLOR)) {
            Window w = dialog.getWindow();
            if (w != null) {
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(res.getColor(args.getInt(ARG_BODY_BACKGROUND_COLOR)));
                shape.setCornerRadius(DeviceHelper.dpToPx(2));
                w.setBackgroundDrawable(shape);
            }
        }


        // The call-to-action is a view inside the body, not a dialog button, so the dialog does
        // not close itself on its click; dismiss is called explicitly after onCtaClick.
        tvCta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCtaClick();
                dialog.dismiss();
            }
        });

        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);

        // AlertDialog creates its button views only when it is shown, so their colors are applied
        // here rather than right after create; getButton returns null for any button whose text
        // was not set.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final AlertDialog alertDialog = (AlertDialog) dialogInterface;
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                boolean shouldInvalidate = false;
                if (args.containsKey(ARG_BUTTONS_TEXT_COLOR)) {
                    int color = res.getColor(args.getInt(ARG_BUTTONS_TEXT_COLOR));
                    if (positiveButton != null)
                        positiveButton.setTextColor(color);
                    if (neutralButton != null)
                        neutralButton.setTextColor(color);
                    if (negativeButton != null)
                        negativeButton.setTextColor(color);
                    shouldInvalidate = true;
                }
                if (args.containsKey(ARG_BUTTONS_BACKGROUND_COLOR)) {
                    int color = res.getColor(args.getInt(ARG_BUTTONS_BACKGROUND_COLOR));
                    if (positiveButton != null)
                        positiveButton.setBackgroundColor(color);
                    if (neutralButton != null)
                        neutralButton.setBackgroundColor(color);
                    if (negativeButton != null)
                        negativeButton.setBackgroundColor(color);
                    shouldInvalidate = true;
                }
                // Redraws the buttons once, after both color passes, and only if at least one
                // color was applied.
                if (shouldInvalidate) {
                    if (positiveButton != null)
                        positiveButton.invalidate();
                    if (neutralButton != null)
                        neutralButton.invalidate();
                    if (negativeButton != null)
                        negativeButton.invalidate();
                }
            }
        });

        return dialog;
    }

    /**
     * Called when the call-to-action view is clicked, just before the dialog is dismissed.
     */
    public abstract void onCtaClick();
}
