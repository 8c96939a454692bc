/*
 * Shows the screen for an offline search that has no map to use. It lists the downloaded maps that
 * can be rendered, or shows a hint to download one when there are none. The views are looked up
 * once in onCreateView. onResume reads MapManager again each time the fragment resumes and
 * switches between the two states. Tapping retry or a listed map reports to the hosting activity
 * through Listener, and the activity is then finished.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.MapDownloadHelper;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.adapters.DownloadedMapsAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.ArrayList;
import java.util.Collection;

public class OfflineSearchNoMapFragment extends ElbedorFragment {
    /**
     * These views are cached in onCreateView and read in onResume without null checks, so onResume
     * relies on onCreateView having run first.
     */
    @Nullable private TextView tvHeader;
    @Nullable private RecyclerView rvMaps;
    @Nullable private TextView tvHint;
    @Nullable private ImageView ivHint;

    public OfflineSearchNoMapFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offline_search_no_map, container, false);
        tvHeader = view.findViewById(R.id.tv_offline_search_no_map_header);
        // Nothing happens unless the host activity implements Listener and is not already
        // finishing. The isFinishing check stops a second tap from calling onRetry again after
        // finish has been requested.
        view.findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Activity activity = getLifecycleActivity();

                if (activity instanceof Listener && !activity.isFinishing()) {
                    ((Listener) activity).onRetry();
                    activity.finish();
                }
            }
        });
        tvHint = view.findViewById(R.id.tv_offline_search_no_map_hint);
        ivHint = view.findViewById(R.id.iv_offline_search_no_map_hint);
        rvMaps = view.findViewById(R.id.rv_offline_search_no_map_offline_maps);
        // The layout manager is set once here. The adapter is replaced on every onResume.
        rvMaps.setLayoutManager(new LinearLayoutManager(getContext()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This is read on each resume, so maps downloaded or removed while the fragment was paused
        // show up when it returns.
        final Collection<DownloadedMap> renderableDownloadedMaps =
                MapManager.getInstance().getRenderableDownloadedMaps();
        // With no maps, the list is hidden and the hint image is shown instead. The list's old
        // adapter is left in place but is not visible.
        if (renderableDownloadedMaps.isEmpty()) {
            tvHeader.setText(R.string.offline_search_no_maps_header);
            tvHint.setText(R.string.offline_search_download_a_map);
            rvMaps.setVisibility(View.GONE);
            ivHint.setVisibility(View.VISIBLE);
        } else {
            tvHeader.setText(R.string.offline_search_has_maps_header);
            tvHint.setText(R.string.offline_search_choose_offline_map);
            rvMaps.setVisibility(View.VISIBLE);
            ivHint.setVisibility(View.GONE);

            // The adapter gets a new ArrayList built from the collection, false as its second
            // argument, and a MapDownloadHelper whose click callback picks the map.
            final DownloadedMapsAdapter adapter = new DownloadedMapsAdapter(
                    new ArrayList<>(renderableDownloadedMaps),
                    false,
                    new MapDownloadHelper(getContext(), "not_filled",
                            new MapDownloadHelper.MapInteractionListener() {
                                @Override
                                public void onMapClicked(@NonNull DownloadedMap map) {
                                    final Activity activity = getLifecycleActivity();
                                    if (activity instanceof Listener) {
                                        ((Listener) activity).onOfflineMapSelected(map.getMapId());
                                    }
                                    // finish runs after the Listener check, not inside it. A map
                                    // tap therefore closes the activity whether or not the
                                    // activity implements Listener.
                                    activity.finish();
                                }
                            }));
            rvMaps.setAdapter(adapter);
        }
    }

    /**
     * The host activity implements this to receive the chosen map id or the retry request. Both
     * happen just before this fragment finishes the activity.
     */
    public interface Listener {
        void onOfflineMapSelected(int mapId);
        void onRetry();
    }
}
