/*
 * Lists recommendations grouped by author as PoiRecommendationView rows inside a container that
 * belongs to the activity's layout. The list comes from saved state if present, otherwise from the
 * activity's intent extra, otherwise it is empty. The rows are rebuilt on every onResume.
 */
package com.elbedor.android.lib.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.poi.Recommendation;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.views.PoiRecommendationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewRatingsFragment extends ElbedorFragment {

    public static final String EXTRA_RECOMMENDATIONS = "recommendations";

    /**
     * Null until restored or read. It is kept across onCreateView and onResume and saved in
     * onSaveInstanceState.
     */
    private ArrayList<Recommendation> ratings = null;

    private LayoutInflater inflater = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d("ViewRatingsFragment.onCreateView");

        View view = inflater.inflate(R.layout.fragment_viewratings,container,false);

        // Restore ratings from bundle, if necessary and possible
        if (ratings == null && savedInstanceState != null && savedInstanceState.containsKey(EXTRA_RECOMMENDATIONS))
            ratings = savedInstanceState.getParcelableArrayList(EXTRA_RECOMMENDATIONS);

        this.inflater = inflater;

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved only when the list has been loaded, so a null list leaves the key out and
        // onCreateView skips the restore.
        if (ratings != null)
            outState.putParcelableArrayList(EXTRA_RECOMMENDATIONS, ratings);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The intent is read only when nothing was restored from saved state.
        if (ratings==null && getLifecycleActivity().getIntent().hasExtra(EXTRA_RECOMMENDATIONS))
            ratings = getLifecycleActivity().getIntent().getParcelableArrayListExtra(EXTRA_RECOMMENDATIONS);

        if(ratings == null)
            ratings = new ArrayList<>();

        // Group recommendations by users
        Map<Long,List<Recommendation>> recommendationsByUser = new HashMap<>();
        // Grouped by author id in a HashMap, so the order of authors is unspecified, while each
        // author's items keep their list order. For example, items by authors A, B, A show A's two
        // items next to each other.
        for (Recommendation r:ratings) {
            long hubUserId = r.getAuthor_hub_id();

            if(!recommendationsByUser.containsKey(hubUserId))
                recommendationsByUser.put(hubUserId, new ArrayList<Recommendation>());

            recommendationsByUser.get(hubUserId).add(r);
        }

        LinearLayout llUsers = (LinearLayout)getLifecycleActivity().findViewById(R.id.fragment_viewratings_users);
        // Clearing first keeps repeated onResume calls from duplicating the rows.
        llUsers.removeAllViews();
        for(long hubUserId:recommendationsByUser.keySet()) {

            // Add all recommendations by user
            for(Recommendation r:recommendationsByUser.get(hubUserId))
            {
                PoiRecommendationView v = new PoiRecommendationView(getLifecycleActivity());
                v.setData(r.getAuthor_picture(), r.getAuthor_name(), r.getMessage());

                llUsers.addView(v);
            }
        }
    }
}
