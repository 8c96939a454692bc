/*
 * Extends RadioGroup so that radio buttons nested at any depth inside child layouts act as one
 * exclusive group. One hierarchy listener is installed on the group and on every nested ViewGroup
 * it scans. Any button added or removed at those levels is passed to handleAddedButton or
 * handleRemovedButton. An added button gets an id if it lacks one and pushes its checked state
 * into the group through check.
 */
package com.elbedor.android.lib.ui.layouts;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class DeepRadioGroup extends RadioGroup {

	/**
	 * Shared by the group and all scanned nested layouts, so added and removed subtrees are walked
	 * the same way.
	 */
	private ViewGroup.OnHierarchyChangeListener hierarchyChangeListener = new ViewGroup.OnHierarchyChangeListener() {
		@Override
		public void onChildViewRemoved(View parent, View child) {
			if (child instanceof ViewGroup) {
				ArrayList<RadioButton> allRadioButtons = getRadioButtonFromGroup((ViewGroup) child);
				for (RadioButton rB : allRadioButtons) {
					handleRemovedButton(rB);
				}
			} else if (child instanceof RadioButton) {
				handleRemovedButton((RadioButton) child);
			}
		}

		@Override
		public void onChildViewAdded(View parent, View child) {
			if (child instanceof ViewGroup) {
				ArrayList<RadioButton> allRadioButtons = getRadioButtonFromGroup((ViewGroup) child);
				for (RadioButton rB : allRadioButtons) {
					handleAddedButton(rB);
				}
			} else if (child instanceof RadioButton) {
				handleAddedButton((RadioButton) child);
			}
		}
	};

	public DeepRadioGroup(Context context) {
		super(context);
		init();
	}

	public DeepRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		this.setOnHierarchyChangeListener(hierarchyChangeListener);
	}

	public void handleAddedButton(RadioButton button) {
		int id = button.getId();
		// the radio button does not have an id, so we create one for it
		if (id == View.NO_ID) {
			// generateViewId exists only from API 17; older versions fall back to the button's
			// hashCode as its id.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				id = View.generateViewId();
			} else {
				id = button.hashCode();
			}

			button.setId(id);
		}

		// if the button was checked, we check it in the group also.
		if (button.isChecked()) {
			check(id);
		}

		button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			// the listener is detached while the group's checked state is updated
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				if (isChecked) {
					// Detached during check so that state changes it makes on this button do not
					// re-enter this listener; unchecked events are ignored.
					button.setOnCheckedChangeListener(null);
					check(view.getId());
					button.setOnCheckedChangeListener(this);
				}
			}
		});
	}

	public void handleRemovedButton(RadioButton child) {
		// A removed button stops driving the group's checked state.
		child.setOnCheckedChangeListener(null);
	}

	private ArrayList<RadioButton> getRadioButtonFromGroup(ViewGroup vG) {
		// A null group yields an empty list, so callers' loops simply do nothing.
		if (vG == null) {
			return new ArrayList<RadioButton>();
		}

		ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();
		getRadioButtonFromGroup(vG, radioButtons);
		return radioButtons;
	}

	private void getRadioButtonFromGroup(ViewGroup vG, ArrayList<RadioButton> radioButtons) {
		// Hooks the nested layout too, so buttons added to it later are also handled.
		vG.setOnHierarchyChangeListener(hierarchyChangeListener);

		int count = vG.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = vG.getChildAt(i);
			if (child instanceof RadioButton) {
				radioButtons.add((RadioButton) child);
			} else if (child instanceof ViewGroup) {
				// Recurses depth-first, collecting buttons in child order.
				getRadioButtonFromGroup((ViewGroup) child, radioButtons);
			}
		}
	}

}
