/*
 * Adapts a list of data items to a RecyclerView, optionally placing one header row at adapter
 * position 0 that shifts every data item down by one. Subclasses decide whether the header exists
 * and supply the creation and binding of header and item holders, while the final overrides route
 * each view type to the matching callbacks. getDataPosition and getAdapterPosition convert between
 * the two index spaces, and each mutator edits the list and then sends the matching RecyclerView
 * notification at the adapter position.
 */
package com.elbedor.android.lib.ui.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles a {@link RecyclerView} list of items, with an optional header view
 * @param <HeaderViewHolder> {@link RecyclerView.ViewHolder} for header view
 * @param <ItemViewHolder> {@link RecyclerView.ViewHolder} for items in the data list
 * @param <Item> data item type
 */
public abstract class RecyclerAdapterWithHeader<HeaderViewHolder extends RecyclerView.ViewHolder, ItemViewHolder extends RecyclerView.ViewHolder, Item> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Types returned by getDataItemViewType must differ from VIEW_TYPE_HEADER, because type 0 is
     * routed to the header factory and binder.
     */
    private static final int VIEW_TYPE_ITEM = 1;
    protected static final int VIEW_TYPE_HEADER = 0;

    /**
     * Owned copy of the data; null means there are no data rows, leaving only the header if there
     * is one.
     */
    protected List<Item> items;

    public RecyclerAdapterWithHeader(List<? extends Item> items) {
        setItems(items);
    }

    @Override
    public final int getItemViewType(int position) {

        if (position == 0 && hasHeader()) {
            return VIEW_TYPE_HEADER;
        }
        // With a header, getItem shifts the position down by one; positions outside the data pass
        // null to getDataItemViewType.
        return getDataItemViewType(getItem(position), position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType){
            case VIEW_TYPE_HEADER:
                return onCreateHeaderViewHolder(parent);
            default:
                // Every type other than 0 lands here, so one factory serves all data item types.
                return onCreateItemViewHOlder(parent, viewType);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)){
            case VIEW_TYPE_HEADER:
                // The cast holds because a holder of header type was produced by
                // onCreateHeaderViewHolder.
                onBindHeaderViewHolder((HeaderViewHolder) holder, position);
                break;
            default:
                onBindItemViewHolder((ItemViewHolder) holder, position);
                break;
        }
    }

    @Override
    public final int getItemCount() {

        // Example: three items plus a header gives 4; a null list with a header gives 1.
        int count = items != null ? items.size() : 0;
        if (hasHeader()) {
            ++count;
        }

        return count;
    }

    protected abstract boolean hasHeader();

    protected abstract HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent);

    protected abstract ItemViewHolder onCreateItemViewHOlder(ViewGroup parent, int viewType);

    protected abstract void onBindHeaderViewHolder(HeaderViewHolder holder, int position);

    protected abstract void onBindItemViewHolder(ItemViewHolder holder, int position);

    protected int getDataItemViewType(Item item, int position) {
        return VIEW_TYPE_ITEM;
    }

    /**
     * Example: with a header, adapter position 0 maps to -1, which no data lookup accepts, and
     * position 3 maps to data index 2.
     */
    public int getDataPosition(int adapterPosition){
        if (hasHeader()) {
            return adapterPosition - 1;
        } else {
            return adapterPosition;
        }
    }

    public int getAdapterPosition(int dataPosition){
        if (hasHeader()) {
            return dataPosition + 1;
        } else {
            return dataPosition;
        }
    }

    public Item getItem(int adapterPosition) {
        int dataPosition = getDataPosition(adapterPosition);
        // Header and out-of-range positions yield null instead of throwing.
        return (items != null && dataPosition >= 0 && dataPosition < items.size()) ? items.get(dataPosition) : null;
    }

    public void setItems(List<? extends Item> items) {
        if (items != null) {
            // Copies the caller's list, so later changes to it don't reach the adapter without a
            // notification.
            this.items = new ArrayList<>(items.size());
            this.items.addAll(items);
        } else {
            this.items = null;
        }
        notifyDataSetChanged();
    }

    public void addItems(List<? extends Item> items){
        if (this.items != null) {
            // Counted before adding, header included, this is the adapter position of the first
            // new row: a header plus 3 items gives 4.
            int positionStart = getItemCount();
            this.items.addAll(items);
            notifyItemRangeInserted(positionStart, items.size());
        } else {
            // With no list yet, falls back to a full replacement and notifyDataSetChanged.
            setItems(items);
        }
    }

    public void addItem(Item item) {
        addItems(Collections.singletonList(item));
    }

    public void insertItem(Item item, int adapterPosition) {
        int dataPosition = getDataPosition(adapterPosition);
        // Only existing data indices pass, so the item goes before a current one and cannot be
        // appended here; addItem does that.
        if (items != null && dataPosition >= 0 && dataPosition < items.size()) {
            items.add(dataPosition, item);
            notifyItemInserted(adapterPosition);
        } else {
            throw new ArrayIndexOutOfBoundsException(
                    (items != null? "items.size() is " + items.size(): "items is null")
                    + ", impossible to insert at " + adapterPosition);
        }
    }

    public void replaceItem(Item item, int adapterPosition) {
        int dataPosition = getDataPosition(adapterPosition);
        if (items != null && dataPosition >= 0 && dataPosition < items.size()) {
            // Size is unchanged, so only this one row is reported as changed.
            items.set(dataPosition, item);
            notifyItemChanged(adapterPosition);
        } else {
            throw new ArrayIndexOutOfBoundsException(
                    (items != null? "items.size() is " + items.size(): "items is null")
                    + ", impossible to replace at " + adapterPosition);
        }
    }

    public void removeItem(int adapterPosition) {
        int dataPosition = getDataPosition(adapterPosition);
        if (items != null && dataPosition >= 0 && dataPosition < items.size()) {
            items.remove(dataPosition);
            // The adapter position is reported, so the header offset is already included.
            notifyItemRemoved(adapterPosition);
        } else {
            throw new ArrayIndexOutOfBoundsException(
                    (items != null? "items.size() is " + items.size(): "items is null")
                    + ", impossible to remove at " + adapterPosition);
        }
    }
}
