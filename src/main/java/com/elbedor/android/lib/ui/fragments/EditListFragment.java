/*
 * Builds the list-editing screen. onCreateView inflates the layout and generates one color radio
 * button per HubListColor and one icon radio button per HubListIcon, skipping premium entries in
 * some cases. It fills lookup maps between enum values, resolved color ints and generated view
 * ids, then sets the inputs from the EditListActivity's list or from saved state. onResume enables
 * or disables premium choices, and onSaveInstanceState stores widget state and the current
 * selections. The save menu item compares each input with the list, writes the changes and tags
 * tracking events, persists only if something changed, then finishes the activity. The maps must
 * be filled before setSelectedColor and setSelectedIcon run, which is why they are called at the
 * end of onCreateView.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.lib.common.helpers.SavedPlaceIconIdKt;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.ui.activities.EditListActivity;
import com.elbedor.android.lib.ui.activities.IAPActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.views.ListColorRadioButton;
import com.elbedor.android.lib.ui.views.ListIconRadioButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditListFragment extends ElbedorFragment
{

  private static final String EXTRA_LIST_NAME = "EXTRA_LIST_NAME";
  private static final String EXTRA_VISIBLE_ON_MAP = "EXTRA_VISIBLE_ON_MAP";
  private static final String EXTRA_VISITED = "EXTRA_VISITED";
  private static final String EXTRA_SELECTED_COLOR = "EXTRA_SELECTED_COLOR";
  private static final String EXTRA_SELECTED_ICON = "EXTRA_SELECTED_ICON";
  /**
   * Enum counts, used as collection capacities and to derive layout weights for the generated
   * buttons.
   */
  private static final int NUM_COLORS = HubList.HubListColor.values().length;
  private static final int NUM_ICONS = HubList.HubListIcon.values().length;

  @SuppressWarnings("FieldCanBeLocal")
  private RadioGroup rgColors;
  @SuppressWarnings("FieldCanBeLocal")
  private RadioGroup rgIcons;
  private HubList list;
  private EditText etListName;
  private Switch sVisibleOnMap;
  private Switch sVisited;
  private RelativeLayout rlVisited;

	@SuppressWarnings("unchecked")
	private SparseArray<HubList.HubListColor> colorByColorInt = new SparseArray(NUM_COLORS);
	@SuppressWarnings("unchecked")
	private Map<HubList.HubListColor, Integer> colorIntByColor = new HashMap(NUM_COLORS);
	@SuppressWarnings("unchecked")
	private Map<HubList.HubListColor, Integer> viewIdByColor = new HashMap(NUM_COLORS);
	@SuppressWarnings("unchecked")
	private SparseArray<HubList.HubListColor> colorByViewId = new SparseArray(NUM_COLORS);

	@SuppressWarnings("unchecked")
	private Map<HubList.HubListIcon, Integer> viewIdByIcon = new HashMap(NUM_ICONS);
	@SuppressWarnings("unchecked")
	private SparseArray<HubList.HubListIcon> iconByViewId = new SparseArray(NUM_ICONS);

	@SuppressWarnings("unchecked")
	private List<Pair<RadioButton, HubList.HubListColor>> colorRadioButtons = new ArrayList(NUM_COLORS);
	@SuppressWarnings("unchecked")
	private List<Pair<RadioButton, HubList.HubListIcon>> iconRadioButtons = new ArrayList<>(NUM_ICONS);

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getContext();
		// getContext() is null when the fragment is not attached, so no view is built at all.
		if (context == null) {
			return null;
		}
		LayoutInflater contextLayoutInflater = LayoutInflater.from(context);
		View view = contextLayoutInflater.inflate(R.layout.fragment_edit_list, container, false);

		etListName = (EditText) view.findViewById(R.id.et_listName);
		sVisibleOnMap = (Switch) view.findViewById(R.id.s_visible_on_map);
		rlVisited = (RelativeLayout) view.findViewById(R.id.rl_visited);
		sVisited = (Switch) view.findViewById(R.id.s_visited);
		rgColors = (RadioGroup) view.findViewById(R.id.rg_colors);
		LinearLayout llColors = (LinearLayout) view.findViewById(R.id.ll_colors);
		rgIcons = (RadioGroup) view.findViewById(R.id.rg_icons);
		LinearLayout llDynamicIcon = (LinearLayout) view.findViewById(R.id.ll_dynamic_icon);
		LinearLayout llIconsRow1 = (LinearLayout) view.findViewById(R.id.ll_icons_row_1);
		LinearLayout llIconsRow2 = (LinearLayout) view.findViewById(R.id.ll_icons_row_2);

		AppFeatureManager appFeatureManager = AppFeatureManager.getInstance();
		final ElbedorProduct premiumColorsProduct = appFeatureManager.getProductForListColors();
		// Premium colors are left out entirely when the feature is not owned and a product exists
		// but cannot be bought; when the product is null they are still added and are only
		// disabled later in onResume.
		boolean showPremiumColorsAsDisabled = !appFeatureManager.hasListColors() && premiumColorsProduct != null && !premiumColorsProduct.isAvailable();
		// While the product is purchasable and locked, tapping the color row opens the purchase
		// screen; the unlock state is checked again at click time, so a purchase made after the
		// view was built stops the redirect.
		if (premiumColorsProduct != null && !premiumColorsProduct.isUnlocked() && premiumColorsProduct.isAvailable()) {
			llColors.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!premiumColorsProduct.isUnlocked()) {
						context.startActivity(IAPActivity.getIntentForProduct(context, premiumColorsProduct, "extra_color", null));
					}
				}
			});
		}
		// Clears any children from the layout so that only generated buttons remain in the row.
		llColors.removeAllViews();
		for (HubList.HubListColor color : HubList.HubListColor.values()) {
			if (color.isPremiumColor() && showPremiumColorsAsDisabled) {
				continue;
			}
			int colorInt = ContextCompat.getColor(context, color.getColorRes());
			colorByColorInt.put(colorInt, color);
			colorIntByColor.put(color, colorInt);
			ListColorRadioButton radioButton = new ListColorRadioButton(context, colorInt);
			// Zero width with an equal weight per button makes the buttons share the row width
			// evenly.
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f / NUM_COLORS);
			llColors.addView(radioButton, lparams);
			// This id links the RadioGroup's checked id back to the enum through colorByViewId.
			int radioButtonId = radioButton.getId();
			viewIdByColor.put(color, radioButtonId);
			colorByViewId.put(radioButtonId, color);
			colorRadioButtons.add(new Pair(radioButton, color));
		}

		int listIconBgCircleFillColor = ContextCompat.getColor(context, R.color.list_color_image_pick);
		Resources resources = getResources();
		ResourcesHelper resourceHelper = ResourcesHelper.getInstance();

		llIconsRow1.removeAllViews();
		llIconsRow2.removeAllViews();

		final ElbedorProduct premiumIconsProduct = appFeatureManager.getProductForListIcons();
		boolean showPremiumIconsAsDisabled = !appFeatureManager.hasListIcons() && premiumIconsProduct != null && !premiumIconsProduct.isAvailable();
		if (premiumIconsProduct != null && !premiumIconsProduct.isUnlocked() && premiumIconsProduct.isAvailable()) {
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!premiumIconsProduct.isUnlocked()) {
						context.startActivity(IAPActivity.getIntentForProduct(context, premiumIconsProduct, "extra_icon", null));
					}
				}
			};
			llIconsRow1.setOnClickListener(onClickListener);
			llIconsRow2.setOnClickListener(onClickListener);
		}
		// i counts only icons placed in the two rows; skipped icons and ICON_POI_CAT do not
		// advance it.
		int i = 0;
		LinearLayout llIconsRow = llIconsRow1;
		for (HubList.HubListIcon icon : HubList.HubListIcon.values()) {
			if (icon.isPremiumIcon() && showPremiumIconsAsDisabled) {
				continue;
			}
			ListIconRadioButton radioButton;
			// ICON_POI_CAT gets a star drawable and is put first in its own container instead of
			// the two rows.
			if (icon == HubList.HubListIcon.ICON_POI_CAT) {
				Drawable iconDrawable = ResourcesHelper.createColoredStarWithTopLayerDrawable(resources, listIconBgCircleFillColor, R.drawable.map_icon_sm_100001);
				radioButton = new ListIconRadioButton(context, iconDrawable, listIconBgCircleFillColor);
				llDynamicIcon.addView(radioButton, 0);
			} else {
				Drawable iconDrawable = resourceHelper.getSavedPlaceDrawable(resources, SavedPlaceIconIdKt.createSavedPlaceIconId(false, icon, listIconBgCircleFillColor));
				radioButton = new ListIconRadioButton(context, iconDrawable, listIconBgCircleFillColor);
				RelativeLayout rl = new RelativeLayout(context);
				rl.setGravity(Gravity.CENTER);
				rl.addView(radioButton, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				// from the middle on, all remaining icons go into the second row
				if (i == (NUM_ICONS - 1) / 2) {
					// With NUM_ICONS = 9, for example, the switch happens at i == 4, so icons 0 to
					// 3 fill row 1 and the rest fill row 2.
					llIconsRow = llIconsRow2;
				}
				// Weight 2/NUM_ICONS because each row holds about half of the icons.
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f / NUM_ICONS);
				llIconsRow.addView(rl, lparams);
				i++;
			}
			int radioButtonId = radioButton.getId();
			viewIdByIcon.put(icon, radioButtonId);
			iconByViewId.put(radioButtonId, icon);
			iconRadioButtons.add(new Pair(radioButton, icon));
		}

		// Needed for onOptionsItemSelected to receive the save item.
		setHasOptionsMenu(true);
		Activity activity = getLifecycleActivity();
		// list is assigned only here, and onOptionsItemSelected reads it when saving.
		if (activity instanceof EditListActivity) {
			list = ((EditListActivity) activity).getList();
			// Saved widget state takes precedence over the list's stored values, so unsaved edits
			// survive recreation.
			if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_VISIBLE_ON_MAP)) {
				sVisibleOnMap.onRestoreInstanceState(savedInstanceState.getParcelable(EXTRA_VISIBLE_ON_MAP));
			} else {
				sVisibleOnMap.setChecked(list.isShownOnMap());
			}
			if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_VISITED)) {
				sVisited.onRestoreInstanceState(savedInstanceState.getParcelable(EXTRA_VISITED));
			} else {
				sVisited.setChecked(list.isShowVisited());
			}
			if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_LIST_NAME)) {
				etListName.onRestoreInstanceState(savedInstanceState.getParcelable(EXTRA_LIST_NAME));
			} else {
				etListName.setText(list.getName());
			}
			// The check is cleared first so that no button stays checked when the stored color
			// matches no generated button, for example a hidden premium color.
			rgColors.clearCheck();
			if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SELECTED_COLOR)) {
				setSelectedColor(savedInstanceState.getInt(EXTRA_SELECTED_COLOR));
			} else {
				setSelectedColor(list.getColor());
			}
			rgIcons.clearCheck();
			if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SELECTED_ICON)) {
				// The icon enum was stored as a Serializable and is cast back here.
				setSelectedIcon((HubList.HubListIcon)savedInstanceState.getSerializable(EXTRA_SELECTED_ICON));
			} else {
				setSelectedIcon(list.getIcon());
			}
		}

		return view;
	}

  @Override
  public void onResume() {
    super.onResume();
    AppFeatureManager appFeatureManager = AppFeatureManager.getInstance();
    // Re-evaluated on every resume, so returning from the purchase screen enables premium buttons
    // as soon as the feature is owned.
    rlVisited.setVisibility(appFeatureManager.hasVisited() ? View.VISIBLE : View.GONE);
    for (Pair<RadioButton, HubList.HubListColor> p : colorRadioButtons) {
      // A color button is enabled if it is not premium or if list colors are owned.
      boolean enabled = !p.second.isPremiumColor() || appFeatureManager.hasListColors();
      p.first.setEnabled(enabled);
      p.first.setClickable(enabled);
    }
    for (Pair<RadioButton, HubList.HubListIcon> p : iconRadioButtons) {
      boolean enabled = !p.second.isPremiumIcon() || appFeatureManager.hasListIcons();
      p.first.setEnabled(enabled);
      p.first.setClickable(enabled);
    }
  }

  @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(EXTRA_VISIBLE_ON_MAP, sVisibleOnMap.onSaveInstanceState());
		outState.putParcelable(EXTRA_VISITED, sVisited.onSaveInstanceState());
		outState.putParcelable(EXTRA_LIST_NAME, etListName.onSaveInstanceState());
		// The key is written only when a color is checked; otherwise onCreateView falls back to
		// the list's color.
		Integer colorInt = getSelectedColor();
		if (colorInt != null) {
			outState.putInt(EXTRA_SELECTED_COLOR, colorInt);
		}
		HubList.HubListIcon selectedIcon = getSelectedIcon();
		if (selectedIcon != null) {
			outState.putSerializable(EXTRA_SELECTED_ICON, selectedIcon);
		}
	}

	private Integer getSelectedColor() {
		// The RadioGroup returns -1 when nothing is checked; that id has no entry in
		// colorByViewId, so the lookup gives null and the method returns null.
		int checkedRadioButtonId = rgColors.getCheckedRadioButtonId();
		HubList.HubListColor listColor = colorByViewId.get(checkedRadioButtonId);
		Integer colorInt = null;
		if (listColor != null) {
			colorInt = colorIntByColor.get(listColor);
		}
		return colorInt;
	}

	private void setSelectedColor(Integer colorInt) {
		// Does nothing for null or for a color int with no generated button, leaving the group as
		// cleared.
		if (colorInt != null && colorByColorInt.indexOfKey(colorInt) >= 0) {
			HubList.HubListColor color = colorByColorInt.get(colorInt);
			if (viewIdByColor.containsKey(color)) {
				rgColors.check(viewIdByColor.get(color));
			}
		}
	}

	private HubList.HubListIcon getSelectedIcon() {
		int checkedRadioButtonId = rgIcons.getCheckedRadioButtonId();
		HubList.HubListIcon selectedIcon = null;
		if (iconByViewId.indexOfKey(checkedRadioButtonId) >= 0) {
			selectedIcon = iconByViewId.get(checkedRadioButtonId);
		}
		return selectedIcon;
	}

	private void setSelectedIcon(HubList.HubListIcon icon) {
		// A negative stored id is not passed to check(), and unknown or null icons are ignored.
		if (icon != null && viewIdByIcon.containsKey(icon) && viewIdByIcon.get(icon) >= 0) {
			rgIcons.check(viewIdByIcon.get(icon));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Activity activity = getLifecycleActivity();
		// Only the save item does anything, but true is returned for every item.
		if (item.getItemId() == R.id.btn_save && activity != null) {
			String listName = list.getName();
      Editable newName = etListName.getText();
			int saved = 0;
      // Null text is compared and stored as an empty string.
      if (!listName.equals(((newName != null) ? newName.toString() : ""))) {
        list.setName(((newName != null) ? newName.toString() : ""));
        // The event carries the name as it was before the rename.
        TrackingManager.getInstance().tagEvent("List_renamed", list.getTrackingParams(), "list_rename_channel", "List_edit_screen", "previous_list_name", listName);
				saved++;
			}
			boolean visibleOnMap;
			// The switch state is read once inside the condition and reused by the setter.
			if (sVisibleOnMap != null && (list.isShownOnMap() != (visibleOnMap = sVisibleOnMap.isChecked()))) {
				list.setShownOnMap(visibleOnMap);
				TrackingManager.getInstance().tagEvent("List_visibility_changed", list.getTrackingParams());
				saved++;
			}
			boolean visited;
			if (sVisited != null && (list.isShowVisited() != (visited = sVisited.isChecked()))) {
				list.setShowVisited(visited);
				// A visited change is tagged under the same event name as a map-visibility change.
				TrackingManager.getInstance().tagEvent("List_visibility_changed", list.getTrackingParams());
				saved++;
			}
			Integer previousColor = list.getColor();
			Integer colorInt = getSelectedColor();
			// A change counts only when a color is checked and it differs from the stored one.
			if (colorInt != null && !colorInt.equals(previousColor)) {
        list.setColor(colorInt);
        saved++;
      }
			HubList.HubListIcon previousIcon = list.getIcon();
			HubList.HubListIcon selectedIcon = getSelectedIcon();
			if (selectedIcon != null && selectedIcon != previousIcon) {
        list.setIcon(selectedIcon);
        saved++;
      }
			// A single visuals event covers a color change, an icon change or both, with the
			// previous values converted to a color code.
			if ((colorInt != null && !colorInt.equals(previousColor)) || (selectedIcon != null && selectedIcon != previousIcon)) {
        TrackingManager.getInstance().tagEvent("List_visuals_changed", list.getTrackingParams(), "previous_icon", previousIcon, "previous_color", HubList.getColorCode(HubList.androidColorToHubColor(previousColor)));
			}
			// saved counts changed fields, so the content resolver is written only when at least
			// one changed; the toast and finish happen either way.
			if (saved > 0) {
        ContentResolver contentResolver = activity.getContentResolver();
        list.persist(contentResolver);
      }

			Toast.makeText(activity, getString(R.string.list_saved, list.getName()), Toast.LENGTH_LONG).show();
			activity.finish();
		}
		return true;
	}

}
