/*
 * Shows a vertical scrolling list whose adapter is taken from the hosting SortByActivity, so the
 * fragment holds no list state of its own.
 */
package com.elbedor.android.lib.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.SortByActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

public class SortByFragment extends ElbedorFragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        FragmentActivity activity = getLifecycleActivity();
        // With no attached activity there is nothing to inflate against, so no view is returned.
        if (activity == null) {
            return null;
        }

        // The layout's root is the RecyclerView itself; passing false leaves attaching it to the
        // container to the fragment framework.
        RecyclerView recyclerView = (RecyclerView) LayoutInflater.from(activity).inflate(R.layout.fragment_sort_by, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Any other host gets a list with no adapter, which shows nothing.
        if (activity instanceof SortByActivity) {
            recyclerView.setAdapter(((SortByActivity) activity).getAdapter());
        }
        return recyclerView;
    }
}
