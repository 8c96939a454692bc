package com.elbedor.android.lib.ui.adapters;

import android.content.Context;

import com.elbedor.android.lib.maps.model.AvailableMap;

/**
 * The results of a search for available maps. The item id is the map id, so that a click on a row can start the
 * download of its map.
 */
public class AvailableMapSearchAdapter extends BackgroundCallableArrayAdapter<AvailableMap> {

    public AvailableMapSearchAdapter(Context appContext, int itemLayoutResId, Listener listener) {
        super(appContext, itemLayoutResId, listener);
    }

    @Override
    public long getItemId(int position) {
        AvailableMap map = getItem(position);
        return map != null ? map.getMapId() : -1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
