package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;

/**
 * A common view to use for the rows in settings activities.
 */
public class SettingsItemView extends LinearLayout implements View.OnClickListener {

	private View.OnClickListener mOnClick;

	private ImageView ivIcon;
	private TextView tvTitle;
	private TextView tvSub;
	private SwitchCompat sw;
	private TextView tvSponsored;

	/**
	 * This constructor inflates no layout, so every child view stays null. The setters and
	 * isChecked need one of the other constructors.
	 */
	public SettingsItemView(Context context) {
		super(context);
	}

	public SettingsItemView(Context context, View.OnClickListener onClick) {
		// A resource id of 0 means "none" and hides that part of the row.
		this(context, onClick, 0, 0, 0);
	}

	public SettingsItemView(Context context, View.OnClickListener onClick, int iconId) {
		this(context, onClick, iconId, 0, 0);
	}

	public SettingsItemView(Context context, View.OnClickListener onClick, int iconId, int titleId) {
		this(context, onClick, iconId, titleId, 0);
	}

	public SettingsItemView(Context context, View.OnClickListener onClick, int iconId, int titleId, int subTitleId) {
		// A null showSwitch hides the switch. Boolean rather than boolean gives it that third
		// state.
		this(context, onClick, iconId, titleId, subTitleId, null, false);
	}

	public SettingsItemView(
			Context context,
			View.OnClickListener onClick,
			int iconId,
			int titleId,
			int subTitleId,
			Boolean showSwitch,
			boolean showSponsored
	) {
		super(context);

		mOnClick = onClick;

		inflate(getContext(), R.layout.view_settings_item, this);

		ivIcon = (ImageView) findViewById(R.id.view_settings_time_iv_icon);
		tvTitle = (TextView) findViewById(R.id.view_settings_time_tv_title);
		tvSub = (TextView) findViewById(R.id.view_settings_time_tv_sub);
		sw = (SwitchCompat) findViewById(R.id.view_settings_time_sw);
		tvSponsored = (TextView) findViewById(R.id.tv_settings_sponsored);

		// Clicks on the whole row are forwarded to mOnClick. With a null listener the row does
		// nothing.
		setOnClickListener(this);

		// These must run after the child views are looked up above.
		setIcon(iconId);
		setTitle(titleId);
		setSubTitle(subTitleId);
		setSwitch(showSwitch);
		setSponsored(showSponsored);
	}

	/**
	 * Set the icon of the settings item.
	 * 
	 * @param iconId
	 *            resource id of the icon
	 */
	public void setIcon(int iconId) {
		if (iconId != 0) {
			ivIcon.setImageResource(iconId);
			ivIcon.setVisibility(View.VISIBLE);
		} else {
			ivIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Set the title of the settings item.
	 * 
	 * @param titleId
	 *            resource id of the title.
	 */
	public void setTitle(int titleId) {
		if (titleId != 0) {
			tvTitle.setText(titleId);
			tvTitle.setVisibility(View.VISIBLE);
		} else {
			tvTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Set the title of the settings item.
	 * 
	 * @param title
	 *            The title text.
	 */
	public void setTitle(CharSequence title) {
		// A null or empty title hides the title view rather than showing a blank line.
		if (StringHelper.isNotEmpty(title)) {
			tvTitle.setText(title);
			tvTitle.setVisibility(View.VISIBLE);
		} else {
			tvTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Set the subtitle of the settings item.
	 * 
	 * @param subTitleId
	 *            Resource id of the subtitle
	 */
	public void setSubTitle(int subTitleId) {
		if (subTitleId != 0) {
			tvSub.setText(subTitleId);
			tvSub.setVisibility(View.VISIBLE);
		} else {
			tvSub.setVisibility(View.GONE);
		}
	}

	/**
	 * Set the switch display state of the settings item.
	 * 
	 * @param on
	 *            Display a switch (on/off)
	 */
	public void setSwitch(Boolean on) {
		// Non-null sets the checked state and shows the switch. Null hides it.
		if (on != null) {
			sw.setChecked(on);
			sw.setVisibility(View.VISIBLE);
		} else {
			sw.setVisibility(View.GONE);
		}
	}

	/**
	 * Set whether or not to display a "Sponsored" ad estring.
	 * 
	 * @param isSponsored
	 *            Boolean for sponsored state.
	 */
	public void setSponsored(boolean isSponsored) {
		if (isSponsored == true) {
			tvSponsored.setVisibility(View.VISIBLE);
		} else {
			tvSponsored.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		if (mOnClick != null) {
			mOnClick.onClick(view);
		}
	}

	/**
	 * Returns the switch state even while the switch is hidden.
	 */
	public boolean isChecked() {
		return sw.isChecked();
	}

}
