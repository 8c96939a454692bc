package com.elbedor.android.lib.ui.layouts;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * A LinearLayout that shows one child per position of an {@link Adapter}, for short lists inside a scrolling view
 * (where a ListView can't be used). The children are built again whenever the adapter's data changes. Views are not
 * recycled: each build asks the adapter for fresh views (convertView null), and the views it returns are the ones shown.
 * Clicks are left to the item views.
 */
public class AdapterLinearLayout extends LinearLayout {

    private Adapter adapter;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            buildChildren();
        }

        @Override
        public void onInvalidated() {
            buildChildren();
        }
    };

    public AdapterLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        buildChildren();
    }

    private void buildChildren() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = adapter.getView(i, null, this);
            if (child != null) {
                addView(child);
            }
        }
    }
}
