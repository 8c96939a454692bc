/*
 * Shows a checkable list of available maps in a RecyclerView and tracks which of them the user has
 * selected. The constructor copies the given maps into its own list and preselects the recently
 * installed ones. The selection is a set of map objects, so it relies on AvailableMap equality and
 * hashing. A tap on a row or its checkbox updates the set through ViewHolder.update and then
 * notifies the optional listener.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.model.AvailableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class MapsAdapter extends RecyclerView.Adapter<MapsAdapter.ViewHolder> {

    private final ArrayList<AvailableMap> availableMaps = new ArrayList<>();
    /**
     * The selection is keyed by map, not by position. getSelectedMaps returns this live set, so
     * callers see later changes.
     */
    private final HashSet<AvailableMap> selectedMaps = new HashSet<>();

    private final Resources resources;

    /**
     * Decides whether the subtitle shows the total size or the map-only size.
     */
    private boolean wikiEnabled;

    private OnSelectionChangeListener onSelectionChangeListener;

    public MapsAdapter(Resources resources, boolean wikiEnabled, Collection<AvailableMap> availableMaps, Collection<AvailableMap> recentlyInstalledMaps, OnSelectionChangeListener onSelectionChangeListener) {
        this.resources = resources;

        this.wikiEnabled = wikiEnabled;

        this.availableMaps.addAll(availableMaps);
        this.selectedMaps.addAll(recentlyInstalledMaps);

        this.onSelectionChangeListener = onSelectionChangeListener;
    }

    /**
     * Does nothing when nothing is selected. Otherwise it requests a rebind of every row and
     * clears the set; since binding reads selectedMaps, every row then shows unchecked. The
     * selection listener is not called here.
     */
    public void unselectAll() {
        if(!selectedMaps.isEmpty()) {
            for (int i = 0; i < availableMaps.size(); i++) {
                notifyItemChanged(i);
            }
            selectedMaps.clear();
        }
    }

    public Collection<AvailableMap> getSelectedMaps() {
        return selectedMaps;
    }

    @NonNull
    @Override
    public MapsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.maps_checkable_map_item, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MapsAdapter.ViewHolder holder, int position) {
        AvailableMap map = availableMaps.get(position);
        AvailableMap.AvailableMapSizeHelper sizeHelper = map.getSizeHelper();

        holder.mapName.setText(map.getNameLocalized());

        // Fills one format string with the article count, the size and the country name. The
        // article count is passed both as the plural quantity and as the format argument.
        holder.mapSubtitle.setText(resources.getString(R.string.three_strings_separated_by_comma,
                resources.getQuantityString(R.plurals.searchResultArticles, map.getWikiArticleLocalized(), map.getWikiArticleLocalized()),
                wikiEnabled? sizeHelper.getTotalSizeMB() : sizeHelper.getMapSizeMB(),
                map.getCountryNameLocalized()));

        // Holders are recycled, so the checkbox state must be restored from the set on every bind.
        holder.checkBox.setChecked(selectedMaps.contains(map));
    }

    @Override
    public int getItemCount() {
        return availableMaps.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView mapName;
        private final TextView mapSubtitle;
        private final CheckBox checkBox;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);

            mapName = itemView.findViewById(R.id.maps_map_item_map_name);
            mapSubtitle = itemView.findViewById(R.id.maps_map_item_map_subtitle);
            checkBox = itemView.findViewById(R.id.maps_map_item_checkbox);

            // Both the whole row and the checkbox send their clicks to onClick.
            itemView.setOnClickListener(this);
            checkBox.setOnClickListener(this);
        }

        private void update() {
            // getAdapterPosition gives the position of the item currently bound to this holder.
            AvailableMap map = availableMaps.get(getAdapterPosition());
            if(checkBox.isChecked())
                selectedMaps.add(map);
            else
                selectedMaps.remove(map);

            if(onSelectionChangeListener != null)
                onSelectionChangeListener.onSelectionChange();
        }

        @Override
        public void onClick(View v) {
            // A tap on the checkbox has already toggled it, so only taps elsewhere on the row
            // toggle it here. update then reads the new checked state.
            if(!v.equals(checkBox))
                checkBox.toggle();

            update();
        }
    }

    public interface OnSelectionChangeListener {
        public void onSelectionChange();
    }
}
