/*
 * Android list adapter that shows the hits of the latest SearchResult. publishNewResult stores the
 * index and result, then tells the list to redraw. getView inflates or reuses a row and hands each
 * configured child id to the subclass's fillView. The filter returns the current data unchanged,
 * so filtering never alters what is shown.
 */
package com.algolia.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.algolia.search.Hit;
import com.algolia.search.Index;
import com.algolia.search.Indexable;
import com.algolia.search.SearchResult;

public abstract class AlgoliaSearchAdapter<T extends Indexable> extends BaseAdapter implements Filterable {
    private Index<T> index;
    /**
     * Null until the first publishNewResult; getCount reports 0 while it is null.
     */
    private SearchResult<T> data;
    private int resource;
    private LayoutInflater inflater;
    private NoOpFilter filter;
    /**
     * View ids inside each row; fillView is called once per id.
     */
    private int[] to;

    public AlgoliaSearchAdapter(final Context context, final int resource, final int[] to) {
        this.resource = resource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        filter = new NoOpFilter();
        data = null;
        this.to = to;
    }

    public void publishNewResult(Index<T> index, SearchResult<T> result) {
        data = result;
        this.index = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.hits.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Needs a published result and a position below the hit count, or the list lookup fails.
     */
    public Hit<T> getHit(int position) {
        return data.hits.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // A null convertView means no row can be reused, so a new one is inflated without
        // attaching it to parent.
        if (convertView == null) {
            try {
                view = inflater.inflate(resource, parent, false);
            } catch (ClassCastException e) {
                Log.e("Algolia", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "Algolia requires the resource ID to be a TextView", e);
            }
        } else {
            view = convertView;
        }

        // For each id, the hit at position and the child view with that id are passed to fillView.
        // The size check stops the loop when position is past the hits.
        for (int id : to) {
            if (position < data.hits.size()) {
                final Hit<T> hit = data.hits.get(position);
                View target = view.findViewById(id);
                fillView(index, hit, id, target);
            } else {
                break;
            }
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Ignores the constraint: performFiltering reports the current result and its hit count, or 0
     * when none is published.
     */
    private class NoOpFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.values = data;
            if (data != null) {
                results.count = data.hits.size();
            } else {
                results.count = 0;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            notifyDataSetChanged();
        }
    }

    /**
     * target is the row's child found by id, so it is null when the row lacks that id.
     */
    public abstract void fillView(final Index<T> index, final Hit<T> item, final int id, View target);
}
