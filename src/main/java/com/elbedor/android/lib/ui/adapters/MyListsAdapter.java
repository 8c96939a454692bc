/*
 * Binds the user's saved lists to RecyclerView rows. Each row has a tinted cover image, a colored
 * sidebar and icon, a marker for lists hidden from the map, and a subtitle with the boundary name
 * and place count. In selection mode a tap toggles the row's position in selectedPositions and
 * swaps its check image; otherwise the tap hands the list to the OnItemTouchListener. Data access,
 * item lookup and the icon drawables map are guarded by the adapter's monitor, and setData, clear
 * and setListDrawables each trigger a full rebind. Stable row ids come from each list's id.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.lib.common.helpers.SavedPlaceIconIdKt;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.poi.online.OnlineBoundary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyListsAdapter extends RecyclerView.Adapter<MyListsAdapter.ViewHolder> {

  public interface OnItemTouchListener {
    void onItemTouched(HubList h);
  }

  private Context ctx;
  private List<HubList> data;
  /**
   * Holds the icons for lists that use a POI category icon. setListDrawables replaces the whole
   * map.
   */
  private Map<HubList, Drawable> listDrawables;
  private OnItemTouchListener listener;

  /**
   * Selection is stored by adapter position, not by list. getSelectedLists resolves positions to
   * lists at call time and skips positions that are no longer in range.
   */
  private Set<Integer> selectedPositions;
  private boolean selectionOn = false;

  public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView listName;
    private ImageView listBackgroundImage;
    private ImageView listShape;
    private View listSidebar;
    private ImageView invisibility;
    private TextView subtitle;
    private ImageView selectionBox;

    private ViewHolder(View itemView) {
      super(itemView);

      itemView.setOnClickListener(this);

      listName = itemView.findViewById(R.id.mylist_title);
      listBackgroundImage = itemView.findViewById(R.id.mylist_image);
      listShape = itemView.findViewById(R.id.mylist_shape_image);
      listSidebar = itemView.findViewById(R.id.mylist_sidebar_color);
      invisibility = itemView.findViewById(R.id.mylist_invisibility);
      subtitle = itemView.findViewById(R.id.mylist_subtitle);
      selectionBox = itemView.findViewById(R.id.my_list_item_select);
    }

    @Override
    public void onClick(View v) {
      int adapterPosition = getAdapterPosition();
      // In selection mode the check image is swapped directly instead of rebinding the row.
      if (selectionOn) {
        if (selectedPositions.contains(adapterPosition)) {
          // Set has no index-based remove, so the int is boxed and removed as a value.
          selectedPositions.remove(adapterPosition);
          selectionBox.setImageResource(R.drawable.unselected);
        } else {
          selectedPositions.add(adapterPosition);
          selectionBox.setImageResource(R.drawable.selected_1);
        }
      } else if (listener != null) {
        // getItem returns null for an out-of-range position such as NO_POSITION (-1), so no
        // callback fires then.
        HubList item = getItem(adapterPosition);

        if (item != null)
          listener.onItemTouched(item);
      }
    }
  }

  public MyListsAdapter(Context ctx, List<HubList> data, boolean selectionOn,
      OnItemTouchListener listener) {
    this.ctx = ctx;
    this.data = data;
    this.selectionOn = selectionOn;
    this.selectedPositions = new HashSet<>();
    this.listener = listener;
    this.listDrawables = new HashMap<>();

    // Stable ids let RecyclerView match rows across notifyDataSetChanged. getItemId supplies each
    // list's id.
    setHasStableIds(true);
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.mylists_item, parent, false);

    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    // Without a context no colors or resources can be resolved, so the row is left as it is.
    if (ctx == null) {
      return;
    }

    HubList list = getItem(position);
    if (list == null) {
      return;
    }

    if (selectionOn) {
      holder.selectionBox.setVisibility(View.VISIBLE);

      if (selectedPositions.contains(position)) {
        holder.selectionBox.setImageResource(R.drawable.selected_1);
      } else {
        holder.selectionBox.setImageResource(R.drawable.unselected);
      }
    } else {
      holder.selectionBox.setVisibility(View.GONE);
    }

    String listNameText = list.getName();

    if (StringHelper.isNotEmpty(listNameText)) {
      holder.listName.setText(listNameText);
    } else {
      holder.listName.setText("");
    }

    // Lists without their own color fall back to the list_default color resource.
    Integer listColor = list.getColor();
    if (listColor == null) {
      listColor = ContextCompat.getColor(ctx, R.color.list_default);
    }

    // The placeholder is shown first and multiplied by the list color blended 40% toward black.
    // For example, a pure red list color becomes 60% red, 0xFF990000.
    holder.listBackgroundImage.setImageResource(R.drawable.list_cover_placeholder);
    holder.listBackgroundImage.setColorFilter(
        ColorUtils.blendARGB(listColor, Color.BLACK, 0.4f), PorterDuff.Mode.MULTIPLY);
    if (list.getImageId() != null) {
      // A response delivered immediately with a bitmap is applied at once, and a translucent black
      // overlay replaces the multiply tint. A bitmap that arrives later instead triggers a rebind
      // of the holder's current position, which runs this request again.
      ElbedorImageLoader.getInstance().getImage(list.getImageId(), ElbedorImageLoader.Size.LARGE, true,
          new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
              if (response.getBitmap() != null) {
                if (isImmediate) {
                  holder.listBackgroundImage
                      .setColorFilter(Color.argb(0x66, 0x00, 0x00, 0x00), PorterDuff.Mode.SRC_OVER);
                  holder.listBackgroundImage.setImageBitmap(response.getBitmap());
                } else {
                  notifyItemChanged(holder.getAdapterPosition());
                }
              }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
              Logger.d("MyListsAdapter.onBindViewHolder.onErrorResponse", error);
            }
          });
    }

    holder.listSidebar.setBackgroundColor(listColor);

    Resources resources = ctx.getResources();

    HubList.HubListIcon listIcon = list.getIcon();

    Drawable drawable;

    // Lists with a POI category icon draw their drawable from listDrawables on a star colored with
    // the list color, using a fixed drawable when none is supplied. Other icon types are fetched
    // from ResourcesHelper by an icon id built from the icon and the color.
    if (listIcon == HubList.HubListIcon.ICON_POI_CAT) {
      Drawable listIconDrawable = getListIconDrawable(list);

      drawable = ResourcesHelper.createColoredStarWithTopLayerDrawable(resources, listColor,
          listIconDrawable != null ? listIconDrawable
              : ctx.getDrawable(R.drawable.map_icon_sm_100001));
    } else {
      drawable = ResourcesHelper.getInstance().getSavedPlaceDrawable(resources,
          SavedPlaceIconIdKt.createSavedPlaceIconId(false, listIcon, listColor));
    }

    holder.listShape.setImageDrawable(drawable);

    // The invisibility marker appears only for lists that are not shown on the map.
    if (list.isShownOnMap()) {
      holder.invisibility.setVisibility(View.GONE);
    } else {
      holder.invisibility.setVisibility(View.VISIBLE);
    }

    OnlineBoundary boundary = list.getBoundary();

    String boundaryName = null;

    if (boundary != null) {
      boundaryName = boundary.getLocalizedName();
    }

    int count = list.size();

    // Joins the boundary name and the place count with the dot-separated format and makes the
    // first boundaryName.length() characters bold. This requires the format to start with the
    // boundary name; for example, "Paris" bolds characters 0 to 5.
    if (boundaryName != null) {
      SpannableStringBuilder s = new SpannableStringBuilder(
          resources.getString(R.string.two_strings_separated_by_dot, boundaryName,
              resources.getQuantityString(R.plurals.list_places, count, count)));
      s.setSpan(new StyleSpan(Typeface.BOLD), 0, boundaryName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      holder.subtitle.setText(s);
    } else {
      holder.subtitle.setText(resources.getQuantityString(R.plurals.list_places, count, count));
    }
  }

  @Override
  public synchronized int getItemCount() {
    if (data != null) {
      return data.size();
    } else {
      return 0;
    }
  }

  @Override
  public long getItemId(int position) {
    HubList item = getItem(position);
    // Falls back to -1 when the position has no list.
    return item != null ? item.getId() : -1;
  }

  /**
   * Returns null when data is null or the position is out of range, rather than throwing.
   */
  public synchronized HubList getItem(int position) {
    if (data != null && position >= 0 && position < data.size()) {
      return data.get(position);
    }

    return null;
  }

  private synchronized Drawable getListIconDrawable(HubList list) {
    return listDrawables.get(list);
  }

  /**
   * Empties the list object held as data in place, so any other holder of that list sees it
   * emptied too.
   */
  public synchronized void clear() {
    data.clear();
    notifyDataSetChanged();
  }

  public synchronized void setData(List<HubList> data) {
    this.data = data;
    notifyDataSetChanged();
  }

  /**
   * The result follows the HashSet's iteration order, which is not necessarily list order.
   */
  public ArrayList<HubList> getSelectedLists() {
    ArrayList<HubList> lists = new ArrayList<>();

    for (Integer position : selectedPositions) {
      final HubList item = getItem(position);

      if (item != null) {
        lists.add(item);
      }
    }

    return lists;
  }

  /**
   * Replaces the map instead of merging into it. The full rebind lets POI-category rows pick up
   * their icons.
   */
  public synchronized void setListDrawables(Map<HubList, Drawable> drawables) {
    this.listDrawables = drawables;

    notifyDataSetChanged();
  }
}
