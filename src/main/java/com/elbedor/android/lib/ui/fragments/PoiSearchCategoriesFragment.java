/*
 * Shows the top-level POI categories as a tappable list inside the POI search screen. The category
 * list is fetched each time the view is built, and that same list backs both the adapter and the
 * click handler, so a clicked row position always indexes the category that row shows. A tap sends
 * a tracking event and then asks the hosting `PoiSearchActivity` to search that category. Any
 * change in scroll state closes the keyboard. The host activity must be a `PoiSearchActivity`,
 * because both callbacks cast to it.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.db.OnlineCategorySingleton;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.ui.activities.PoiSearchActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.List;

public class PoiSearchCategoriesFragment extends ElbedorFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * Assigned in `onCreateView` and read by `onItemClick`. It is the same list instance handed to
     * the adapter, so click positions and row positions agree.
     */
    private List<Category> poiCategories;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Logger.v("PoiSearchCategoriesFragment.onCreate");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.v("PoiSearchCategoriesFragment.onCreateView");
        // Not attached to the container, because the fragment framework adds the returned view
        // itself.
        View viewRoot = inflater.inflate(R.layout.fragment_poi_search_result_list, container, false);

        ListView lv = (ListView) viewRoot.findViewById(R.id.list);
        // The ListView shows this layout in place of the rows when the adapter reports a count of
        // zero, for example when no top-level categories are available.
        lv.setEmptyView((RelativeLayout) viewRoot.findViewById(R.id.empty));

        // Re-read on every view creation, so a recreated view picks up whatever categories are
        // displayed at that time.
        poiCategories = OnlineCategorySingleton.getInstance().getDisplayedTopLevelCategories();

        lv.setAdapter(new CategoryAdapter(getLifecycleActivity(), R.layout.listitem_poi_category,
                R.id.poi_category_tv, poiCategories));

        lv.setOnItemClickListener(this);
        lv.setOnScrollListener(this);

        return viewRoot;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
        // The tracking event carries the localized category name as the search term. The search
        // itself receives the `Category` object, not its name.
        TrackingManager.getInstance().tagEvent("In_map_search_shortcut", "shortcut_type", "top_category_cell",
                "search_term", poiCategories.get(position).getLocalizedName());
        ((PoiSearchActivity) getLifecycleActivity()).searchForCategory(poiCategories.get(position));

    }

    /**
     * Hide keyboard
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scroll callbacks can arrive when no activity is returned. The keyboard call is skipped
        // then instead of casting null.
        if (getLifecycleActivity() != null) {
            ((PoiSearchActivity) getLifecycleActivity()).closeKeyboard();
        }
    }

    /**
     * Required by `OnScrollListener`. Only state changes matter here, so per-frame scroll
     * positions are ignored.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Binds each category to a row with its localized title and icon, reusing recycled rows
     * through a view holder.
     */
    private class CategoryAdapter extends ArrayAdapter<Category> {
        /**
         * Same reference passed to the superclass. `getCount` and `getItem` read it directly.
         */
        private List<Category> items;

        CategoryAdapter(final Context context, final int resource, final int textViewResourceId,
                final List<Category> items) {
            super(context, resource, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Category getItem(final int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Every row reports id 0. Clicks are resolved by position, not by id.
            return 0;
        }

        /**
         * Caches the row's subviews in the view's tag, so recycled rows avoid repeated
         * `findViewById` lookups.
         */
        private class ViewHolder {
            private TextView tvTitle;
            private ImageView ivIcon;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View t = convertView;
            // Only a fresh row is inflated and given a holder. A recycled `convertView` already
            // carries its holder from an earlier call.
            if (t == null) {
                t = LayoutInflater.from(getContext()).inflate(R.layout.listitem_poi_category, parent, false);
                final ViewHolder holder = new ViewHolder();
                holder.tvTitle = (TextView) t.findViewById(R.id.poi_category_tv);
                holder.ivIcon = (ImageView) t.findViewById(R.id.poi_category_iv);
                t.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) t.getTag();
            final Category poiCategory = items.get(position);

            // Title and icon are set on every call, because a recycled row still shows the
            // category it was last bound to.
            holder.tvTitle.setText(poiCategory.getLocalizedName());
            holder.ivIcon.setImageResource(poiCategory.getCategoryIconDrawableResourceId());
            return t;
        }
    }

}
