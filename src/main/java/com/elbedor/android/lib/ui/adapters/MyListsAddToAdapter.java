/*
 * Lists the user's saved lists in an ArrayAdapter for choosing where to add a place. Each list
 * that the AddToListFragment reports as already containing the place gets a check mark. Rows are
 * recycled, but their child views are looked up with findViewById on every call. Each row shows
 * the list name, sidebar color, saved-place icon, and a subtitle with the boundary and place
 * count.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.lib.common.helpers.SavedPlaceIconIdKt;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.poi.online.OnlineBoundary;
import com.elbedor.android.lib.ui.fragments.AddToListFragment;

import java.util.List;

public class MyListsAddToAdapter extends ArrayAdapter<HubList> {

  private List<HubList> mMyLists;
  private AddToListFragment parent;

  public MyListsAddToAdapter(Context context, List<HubList> objects, AddToListFragment parent) {
    // ArrayAdapter keeps this list as its storage, so getItem and getData read the same objects.
    // Both resource ids are 0 because getView inflates its own layout.
    super(context, 0, 0, objects);
    this.parent = parent;
    this.mMyLists = objects;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    HubList item = getItem(position);

    if (convertView == null) {
      convertView = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.mylists_add_to_item, parent, false);
    }

    // A null item returns the row without binding any fields.
    if (item == null) {
      return convertView;
    }

    TextView listName = convertView.findViewById(R.id.mylist_title);
    ImageView listShape = convertView.findViewById(R.id.mylist_shape_image);
    ImageView placeAdded = convertView.findViewById(R.id.mylist_place_added);
    View listSidebar = convertView.findViewById(R.id.mylist_sidebar_color);
    TextView subtitle = convertView.findViewById(R.id.mylist_subtitle);

    String listNameText = item.getName();
    if (StringHelper.isNotEmpty(listNameText)) {
      listName.setText(listNameText);
    } else {
      listName.setText("");
    }

    Integer listColor = item.getColor();
    Resources resources = getContext().getResources();
    // A list without its own color falls back to the list_default color resource.
    if (listColor == null) {
      listColor = resources.getColor(R.color.list_default);
    }
    listSidebar.setBackgroundColor(listColor);

    HubList.HubListIcon icon = item.getIcon();

    // The drawable resource passed as the last argument becomes part of the icon id that
    // ResourcesHelper resolves.
    Drawable drawable = ResourcesHelper.getInstance().getSavedPlaceDrawable(resources,
        SavedPlaceIconIdKt.createSavedPlaceIconId(false, icon, listColor, R.drawable.map_icon_sm_100001));

    listShape.setImageDrawable(drawable);

    OnlineBoundary boundary = item.getBoundary();
    int size = item.size();
    if (boundary != null) {
      subtitle.setText(resources.getString(R.string.two_strings_separated_by_dot,
          boundary.getLocalizedName(), resources.getQuantityString(R.plurals.list_places, size,
              size)));
    } else {
      subtitle.setText(resources.getQuantityString(R.plurals.list_places, size, size));
    }

    // The fragment decides membership. The check mark is hidden otherwise, so a recycled row does
    // not keep a previous list's mark.
    if (this.parent.isInList(item)) {
      placeAdded.setVisibility(View.VISIBLE);
    } else {
      placeAdded.setVisibility(View.GONE);
    }

    return convertView;
  }

  /**
   * Returns the same list given to the constructor, which ArrayAdapter also uses as its storage.
   */
  public List<HubList> getData() {
    return mMyLists;
  }
}
