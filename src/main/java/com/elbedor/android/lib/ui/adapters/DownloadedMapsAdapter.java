/*
 * Shows downloaded maps as MyMapListCell rows built in code rather than inflated. Every cell
 * receives the same listener and context-menu flag, and stable ids come from each map's id. A null
 * list simply yields zero rows.
 */
package com.elbedor.android.lib.ui.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.views.MyMapListCell;

import java.util.List;

/**
 * Adapter class for list of downloaded maps.
 * <p/>
 */
public class DownloadedMapsAdapter extends RecyclerView.Adapter<DownloadedMapsAdapter.ViewHolder> {

    private List<DownloadedMap> maps;
    private boolean showContextMenu;
    private MyMapListCell.MyMapListCellListener listener;

    public DownloadedMapsAdapter(final List<DownloadedMap> maps, final boolean showContextMenu,
                                 final MyMapListCell.MyMapListCellListener listener) {
        this.maps = maps;
        this.listener = listener;
        this.showContextMenu = showContextMenu;

        // Stable ids require getItemId to return the same value for the same map across data
        // changes.
        setHasStableIds(true);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Typed copy of the base itemView, so binding can call MyMapListCell methods without a
         * cast.
         */
        private MyMapListCell itemView;

        public ViewHolder(final MyMapListCell itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public DownloadedMapsAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final MyMapListCell cell = new MyMapListCell(parent.getContext(), showContextMenu);
        return new ViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(final DownloadedMapsAdapter.ViewHolder holder, final int position) {
        // Each bind passes the shared listener and the map for this position into the recycled
        // cell.
        holder.itemView.set(listener, null, getItem(position));
    }

    @Override
    public int getItemCount() {
        return maps != null ? maps.size() : 0;
    }

    @Override
    public long getItemId(final int position) {
        // Called only for positions below getItemCount, so the list is non-null here; map ids
        // should be unique for stable ids to work.
        return maps.get(position).getMapId();
    }

    public DownloadedMap getItem(final int position) {
        return maps.get(position);
    }
}
