/*
 * Lets the user choose which replacement maps to download for maps already on the device. A caller
 * stores a downloaded-to-available map mapping in the launching Intent as id pairs through
 * addMapSubstitutionsToIntent. In onActivityCreated the fragment resolves those ids through
 * MapManager into substitutedMaps and builds a MapsAdapter over the distinct replacement maps,
 * with all of them selected or with a saved selection restored. Each selection change runs
 * updateSelection, which notifies the host activity and refreshes the download-size label.
 * onCreateView must run before onActivityCreated so that recyclerView exists when the adapter is
 * attached.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.adapters.MapsAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Fragment for a user to select which substitute maps for downloaded maps to get.
 */
public class SubstituteMapsFragment extends ElbedorFragment implements View.OnClickListener, MapsAdapter.OnSelectionChangeListener {

    /**
     * Intent extra key for the list of MapSubstitution id pairs.
     */
    private static final String EXTRA_MAP_SUBSTITUTIONS = "EXTRA_MAP_SUBSTITUTIONS";

    /**
     * Saved-state key for the ids of the selected available maps, so the selection survives
     * recreation.
     */
    private static final String EXTRA_SELECTED_MAPS = "EXTRA_SELECTED_MAPS";

    /**
     * Each downloaded map paired with its replacement, rebuilt from the launching Intent; several
     * keys may share one replacement value.
     */
    private final HashMap<DownloadedMap, AvailableMap> substitutedMaps = new HashMap<>();

    private TextView downloadSize;

    private RecyclerView recyclerView;

    private MapsAdapter mapsAdapter;

    /**
     * Id pair carrying one substitution through the Intent; only the two map ids are written, not
     * the map objects.
     */
    private static class MapSubstitution implements Parcelable {

        private int downloadedMapId;

        private int availableMapId;

        public MapSubstitution(int downloadedMapId, int availableMapId) {
            this.downloadedMapId = downloadedMapId;
            this.availableMapId = availableMapId;
        }

        /**
         * Reads in the same order writeToParcel writes: the downloaded id first, then the
         * available id.
         */
        protected MapSubstitution(Parcel in) {
            downloadedMapId = in.readInt();
            availableMapId = in.readInt();
        }

        int getDownloadedMapId() {
            return downloadedMapId;
        }

        int getAvailableMapId() {
            return availableMapId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(downloadedMapId);
            dest.writeInt(availableMapId);
        }

        /**
         * Used by getParcelableArrayListExtra to rebuild the list from the Intent.
         */
        public static final Creator<MapSubstitution> CREATOR = new Creator<MapSubstitution>() {
            @Override
            public MapSubstitution createFromParcel(Parcel in) {
                return new MapSubstitution(in);
            }

            @Override
            public MapSubstitution[] newArray(int size) {
                return new MapSubstitution[size];
            }
        };
    }

    /**
     * Returns false and leaves the intent untouched if either argument is null; an empty map still
     * writes an empty list and returns true. Every key and value must be non-null because each
     * one's map id is read.
     */
    public static boolean addMapSubstitutionsToIntent(final Intent intent, final java.util.Map<DownloadedMap, AvailableMap> mapSubstitutions) {
        if (intent != null && mapSubstitutions != null) {
            ArrayList<MapSubstitution> mapSubstitutionsExtra = new ArrayList<>(mapSubstitutions.size());
            for (final java.util.Map.Entry<DownloadedMap, AvailableMap> next : mapSubstitutions.entrySet()) {
                mapSubstitutionsExtra.add(new MapSubstitution(next.getKey().getMapId(), next.getValue().getMapId()));
            }
            intent.putParcelableArrayListExtra(EXTRA_MAP_SUBSTITUTIONS, mapSubstitutionsExtra);
            return true;
        }
        return false;
    }

    /**
     * Returns null until the adapter exists. Example: with A→X, B→X and C→Y where only X is
     * selected, the result is A→X and B→X, because one selected replacement keeps every downloaded
     * map that points at it.
     */
    public Map<DownloadedMap, AvailableMap> getSelectedMapSubstitutions() {
        if (mapsAdapter != null) {
            final HashMap<DownloadedMap, AvailableMap> map = new HashMap<>();
            final Collection<AvailableMap> selectedMaps = mapsAdapter.getSelectedMaps();
            for (java.util.Map.Entry<DownloadedMap, AvailableMap> next : substitutedMaps.entrySet()) {
                if (selectedMaps.contains(next.getValue())) {
                    map.put(next.getKey(), next.getValue());
                }
            }
            return map;
        }
        return null;
    }

    /**
     * Returns false only for a null intent. Otherwise it clears substitutedMaps first, so a
     * missing extra leaves the map empty but still returns true.
     */
    private boolean setMapSubstitutionsFromIntent(Intent intent) {
        if (intent != null) {
            ArrayList<MapSubstitution> mapSubstitutions = intent.getParcelableArrayListExtra(EXTRA_MAP_SUBSTITUTIONS);
            substitutedMaps.clear();
            if (mapSubstitutions != null) {
                final MapManager mapManager = MapManager.getInstance();
                for (MapSubstitution ms : mapSubstitutions) {
                    substitutedMaps.put(mapManager.getDownloadedMap(ms.getDownloadedMapId()), mapManager.getAvailableMap(ms.getAvailableMapId()));

                }
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing before onCreateView has set recyclerView. The HashSet drops repeated
     * replacements, so each available map is listed once. The wiki preference is passed so the
     * adapter knows whether wiki downloads go along with maps.
     */
    private void createMapsAdapter(Map<DownloadedMap, AvailableMap> substiutions, Collection<AvailableMap> selected) {
        if (recyclerView != null && substiutions != null) {
            final HashSet<AvailableMap> availableMaps = new HashSet<>();
            availableMaps.addAll(substiutions.values());
            mapsAdapter = new MapsAdapter(getResources(), PreferenceHelper.getInstance(getContext()).isDownloadWikiAlongWithMapEnabled(), availableMaps, selected, this);
            recyclerView.setAdapter(mapsAdapter);
            // Brings the label and the host in line with the initial selection.
            updateSelection();
        }
    }

    /**
     * The host activity is notified first, even before any adapter exists. The sizes of every
     * selected map are then summed. For example, two maps with sizes 100 and 50 and wiki sizes 20
     * and 10 give mapSize 150 and wikiSize 30. The label uses the helper's total size when wiki
     * download along with maps is enabled, and its map-only size otherwise.
     */
    private void updateSelection() {
        FragmentActivity lifecycleActivity = getLifecycleActivity();
        if (lifecycleActivity instanceof MapSelectionChangeListener) {
            ((MapSelectionChangeListener) lifecycleActivity).mapSelectionChanged();
        }
        if (mapsAdapter != null) {
            long mapSize = 0;
            long wikiSize = 0;
            for (AvailableMap selectedMap : mapsAdapter.getSelectedMaps()) {
                mapSize += selectedMap.getDownloadSizeLocalized();
                wikiSize += selectedMap.getWikiDownloadSizeLocalized();
            }
            AvailableMap.AvailableMapSizeHelper sizeHelper = new AvailableMap.AvailableMapSizeHelper(mapSize, wikiSize);
            downloadSize.setText(getResources().getString(R.string.download_size, PreferenceHelper.getInstance(getContext()).isDownloadWikiAlongWithMapEnabled() ? sizeHelper.getTotalSizeMB() : sizeHelper.getMapSizeMB()));
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Keeps the views that createMapsAdapter and updateSelection need later.
        View root = inflater.inflate(R.layout.fragment_substitute_maps, container, false);

        recyclerView = (RecyclerView) root.findViewById(R.id.rv_substitute_maps);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        downloadSize = (TextView) root.findViewById(R.id.tv_download_size);

        Button deselect = (Button) root.findViewById(R.id.btn_unselect_all);
        deselect.setOnClickListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A saved selection takes precedence over the default, which selects every replacement
        // map.
        if (setMapSubstitutionsFromIntent(getLifecycleActivity().getIntent())) {
            if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SELECTED_MAPS)) {
                ArrayList<Integer> mapIds = savedInstanceState.getIntegerArrayList(EXTRA_SELECTED_MAPS);
                // The saved ids are turned back into map objects through the MapManager singleton.
                Collection<AvailableMap> selected = MapManager.getInstance().getAvailableMaps(mapIds);
                createMapsAdapter(substitutedMaps, selected);
            } else {
                createMapsAdapter(substitutedMaps, substitutedMaps.values());
            }
        }
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.btn_unselect_all) {
            // updateSelection is called explicitly after clearing so that the label and the host
            // reflect the empty selection.
            mapsAdapter.unselectAll();
            updateSelection();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Ids are stored instead of objects to match how onActivityCreated resolves them with
        // getAvailableMaps.
        Collection<AvailableMap> selectedMapsCollection = mapsAdapter.getSelectedMaps();
        ArrayList<Integer> selectedMapIds = new ArrayList<>(selectedMapsCollection.size());
        for (AvailableMap am : selectedMapsCollection) {
            selectedMapIds.add(am.getMapId());
        }
        outState.putIntegerArrayList(EXTRA_SELECTED_MAPS, selectedMapIds);
    }

    @Override
    public void onSelectionChange() {
        updateSelection();
    }

    /**
     * Optional interface a host activity implements to hear about every change in the selection.
     */
    public interface MapSelectionChangeListener {
        void mapSelectionChanged();
    }
}
