/*
 * Lists every destination tag from the local database, sorted by localized name, and opens the
 * message list for a tag when it is tapped. onCreateView queries the tags and hands them to a
 * vertical DiscoverDestinationAdapter. onViewCreated sets the title on the superclass toolbar. A
 * tap pushes a DiscoverDestinationListFragment for that tag through the hosting DiscoverActivity
 * and records a tracking event.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;
import com.elbedor.android.lib.ui.adapters.DiscoverDestinationAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverNavigationFragment;

import java.util.ArrayList;
import java.util.Collection;

public class DiscoverDestinationsListFragment extends DiscoverNavigationFragment implements DiscoverDestinationAdapter.OnDiscoverDestinationClickListener {
    private DiscoverDestinationAdapter discoverDestinationAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getLifecycleActivity();

        if(activity != null) {
            // Sorted ascending by the localized-name clause, so the order follows the current
            // language.
            Collection<HubTag> tags = HubTag.query(activity.getContentResolver(), HubTag.TagType.Destination, HubContract.Tags.getLocalizedNameClause() + " ASC");
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_discover_destinations_list, container, false);
            RecyclerView rvDiscoverDestinationsList = (RecyclerView) rootView.findViewById(R.id.rv_discover_destinations_list);
            rvDiscoverDestinationsList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
            discoverDestinationAdapter = new DiscoverDestinationAdapter(new ArrayList(tags), null, R.layout.item_discover_destination_vertical, this);
            rvDiscoverDestinationsList.setAdapter(discoverDestinationAdapter);

            return rootView;
        }
        // Without an activity, no view is created.
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // toolbar comes from the superclass and may be null, so the title is set only when it
        // exists.
        if (toolbar != null) {
            toolbar.setTitle(R.string.discover_destinations);
        }
    }

    @Override
    public void onDestinationItemClick(int position) {
        FragmentActivity activity = getLifecycleActivity();
        // Only a DiscoverActivity host can show the next fragment; in any other host the tap does
        // nothing and no event is tracked. Both the new fragment and the event use the id of the
        // tag at the tapped adapter position.
        if (activity instanceof DiscoverActivity) {
            ((DiscoverActivity) activity).showNavigationFragment(DiscoverDestinationListFragment.newInstance(discoverDestinationAdapter.getTag(position).getId()));
            TrackingManager.getInstance().tagEvent("Discover_destination_tapped", "destination_tag", discoverDestinationAdapter.getTag(position).getId(), "list_position", 0);
        }
    }

}
