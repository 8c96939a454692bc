/*
 * Shows a bottom sheet that suggests at most two maps for a visible area, either maps not yet
 * downloaded or maps already downloaded, with a paywall strip below them. newInstance stores the
 * candidate map ids and the area bounds in the arguments. onCreateDialog inflates the sheet, wires
 * both adapters to one shared MapDownloadHelper and runs updateMaps once. Between onStart and
 * onStop, a local broadcast receiver re-runs updateMaps and updateMapPaywall when downloads or
 * products change. updateMaps resolves the ids into map objects in id order, and preferSuggestions
 * decides which of the two lists is visible.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.maps.MapDownloadHelper;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.activities.IAPActivity;
import com.elbedor.android.lib.ui.layouts.AdapterLinearLayout;
import com.elbedor.android.lib.ui.views.MyMapListCell;
import com.elbedor.android.lib.ui.views.NearbyMapListCell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QuickMapsFragment extends BottomSheetDialogFragment {

    /**
     * Argument keys written by newInstance and read back in onCreateDialog.
     */
    private static final String EXTRA_MAPS = "extra_maps";
    private static final String EXTRA_VISIBLE_MAP_BOUNDS = "extra_visible_map_bounds";

    private AdapterLinearLayout llAvailableMaps;
    private AdapterLinearLayout llDownloadedMaps;
    private LinearLayout llMapsProgress;
    private TextView tvNoAvailableMaps;
    private LinearLayout llMapPaywall;
    private TextView tvMapPaywall;

    /**
     * Both fields are filled from the arguments; if either is null, updateMaps keeps the sheet on
     * its progress view.
     */
    private BoundingBox boundingBox;
    private List<Integer> allAvailableMapIds;
    private AvailableMapsAdapter availableMapsAdapter;
    private DownloadedMapsAdapter downloadedMapsAdapter;

    /**
     * Assigned in onCreateDialog; onStart and onStop assume it is already set.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new receiver is built on every onStart and unregistered in onStop, so it only listens
     * while the sheet is started.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * A null argument is left out of the bundle, which leaves that field null and the sheet on its
     * progress view. The ids are copied into an ArrayList because putIntegerArrayList takes that
     * type.
     */
    public static QuickMapsFragment newInstance(List<Integer> mapIds, BoundingBox boundingBox) {
        QuickMapsFragment fragment = new QuickMapsFragment();
        Bundle args = new Bundle();
        if (mapIds != null) {
            args.putIntegerArrayList(EXTRA_MAPS, new ArrayList<Integer>(mapIds));
        }
        if (boundingBox != null) {
            args.putParcelable(EXTRA_VISIBLE_MAP_BOUNDS, boundingBox);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns true to show the not-yet-downloaded list and false to show the downloaded list. It
     * returns false as soon as any downloaded map has a transient status. Otherwise it returns
     * true when there are no downloaded maps, or when there are available maps and no downloaded
     * map covers 0.7 or more of the box. For example, coincidences 0.4 and 0.6 with one available
     * map give a maximum of 0.6, so the result is true. A coincidence of 0.8 gives false.
     */
    private static boolean preferSuggestions(final BoundingBox boundingBox, final Collection<AvailableMap> availableMaps, final Collection<DownloadedMap> downloadedMaps) {
        double maxCoincidence = 0;
        for (DownloadedMap downloadedMap : downloadedMaps) {
            maxCoincidence = Math.max(maxCoincidence, downloadedMap.getCoincidenceRatio(boundingBox));
            if (downloadedMap.getStatus().isTransient()) {
                return false;
            }
        }
        return downloadedMaps.isEmpty() || (!availableMaps.isEmpty() && maxCoincidence < 0.7);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Get main view
        final Context context = getContext();
        // Inflating the layout needs a context, so the method fails at once rather than building
        // an empty sheet.
        if (context == null) {
            throw new IllegalStateException("Context was null in onCreateDialog");
        }
        View contentView = View.inflate(context, R.layout.fragment_quick_maps, null);

        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        // setContentView must run first: the content view's parent is the sheet container, and its
        // CoordinatorLayout params hold the BottomSheetBehavior.
        dialog.setContentView(contentView);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        // When the sheet is swiped fully down to STATE_HIDDEN, the fragment is dismissed so it
        // does not stay attached without a visible sheet.
        if (behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismiss();
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                    // Nothing
                }
            });
        }

        // The activity is captured once and may be null; the purchase button does nothing in that
        // case.
        final FragmentActivity activity = getActivity();

        llMapsProgress = (LinearLayout) contentView.findViewById(R.id.ll_maps_progress);
        tvNoAvailableMaps = (TextView) contentView.findViewById(R.id.tv_no_available_maps);
        llAvailableMaps = (AdapterLinearLayout) contentView.findViewById(R.id.available_maps_list);
        llDownloadedMaps = (AdapterLinearLayout) contentView.findViewById(R.id.downloaded_maps_list);
        llMapPaywall = (LinearLayout) contentView.findViewById(R.id.ll_map_paywall);
        tvMapPaywall = (TextView) contentView.findViewById(R.id.tv_map_paywall);

        Button btnIap = (Button) contentView.findViewById(R.id.btn_iap);
        btnIap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    ElbedorProduct product = AppFeatureManager.getInstance().getProductForUnlimitedMapDownloads();
                    // The product for unlimited map downloads is opened in IAPActivity, together
                    // with a fixed label string naming this screen.
                    Intent intent = IAPActivity.getIntentForProduct(activity, product, "map_download_paywall_from_quick_maps_suggestion", null);
                    activity.startActivity(intent);
                }
            }
        });

        // One helper instance is shared by both adapters and passed to every row cell.
        MapDownloadHelper mapDownloadHelper = new MapDownloadHelper(context, "quick_maps_suggestion", null);
        availableMapsAdapter = new AvailableMapsAdapter(activity, mapDownloadHelper);
        downloadedMapsAdapter = new DownloadedMapsAdapter(activity, mapDownloadHelper);
        llAvailableMaps.setAdapter(availableMapsAdapter);
        llDownloadedMaps.setAdapter(downloadedMapsAdapter);

        // updateMaps reads the views and adapters assigned above, so it must be called after them.
        final Bundle args = getArguments();
        if (args != null) {
            allAvailableMapIds = args.getIntegerArrayList(EXTRA_MAPS);
            boundingBox = args.getParcelable(EXTRA_VISIBLE_MAP_BOUNDS);
            updateMaps();
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null) {
                        switch (action) {
                            case "downloadedMapChanged":
                                updateMaps();
                                // fall through: the paywall is refreshed as well
                            case "ELBEDOR_PRODUCT_CHANGED":
                                updateMapPaywall();
                                break;
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("downloadedMapChanged");
        intentFilter.addAction("ELBEDOR_PRODUCT_CHANGED");
        // Both actions go to the same receiver, and "downloadedMapChanged" falls through so it
        // refreshes the maps and the paywall together.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The paywall is re-evaluated each time the fragment resumes, so changes made while
        // another activity was in front are shown.
        updateMapPaywall();
    }

    /**
     * Splits the candidate ids into downloaded and not-downloaded, keeps the first two of each in
     * their original order, and resolves them to map objects. For example, ids [5,7,9,11] with
     * downloaded ids {7,12} give downloaded [7] and not-downloaded [5,9,11], which is trimmed to
     * [5,9]. The result is suggestions [map5, map9] and suggestionsDownloaded [map7].
     */
    private void updateMaps() {
        if (boundingBox == null || allAvailableMapIds == null) {
            tvNoAvailableMaps.setVisibility(View.GONE);
            llAvailableMaps.setVisibility(View.GONE);
            llDownloadedMaps.setVisibility(View.GONE);
            llMapsProgress.setVisibility(View.VISIBLE);
        } else {
            MapManager mapManager = MapManager.getInstance();

            Collection<AvailableMap> availableMaps = mapManager.getAvailableMaps(allAvailableMapIds);
            Collection<DownloadedMap> downloadedMaps = mapManager.getUIDisplayableDownloadedMaps();
            // A set of downloaded ids makes the membership test inside the next loop constant
            // time.
            Set<Integer> downloadedMapIds = new HashSet<>();
            List<Integer> availableMapIdsNotDownloaded = new ArrayList<>();
            List<Integer> availableMapIdsDownloaded = new ArrayList<>();
            for (DownloadedMap downloadedMap : downloadedMaps) {
                downloadedMapIds.add(downloadedMap.getMapId());
            }
            for (Integer availableId : allAvailableMapIds) {
                if (downloadedMapIds.contains(availableId)) {
                    availableMapIdsDownloaded.add(availableId);
                } else {
                    availableMapIdsNotDownloaded.add(availableId);
                }
            }
            // The cap applies to each list separately.
            int maxElements = 2;
            availableMapIdsNotDownloaded = availableMapIdsNotDownloaded.subList(0, Math.min(maxElements, availableMapIdsNotDownloaded.size()));
            availableMapIdsDownloaded = availableMapIdsDownloaded.subList(0, Math.min(maxElements, availableMapIdsDownloaded.size()));

            // Pre-filling with nulls sizes each list so that set(index) can place each map at the
            // position of its id. Row order then follows allAvailableMapIds rather than the order
            // of the MapManager collections.
            List<AvailableMap> suggestions = new ArrayList<>(Collections.<AvailableMap>nCopies(availableMapIdsNotDownloaded.size(), null));
            List<DownloadedMap> suggestionsDownloaded = new ArrayList<>(Collections.<DownloadedMap>nCopies(availableMapIdsDownloaded.size(), null));

            for (AvailableMap availableMap : availableMaps) {
                int index = availableMapIdsNotDownloaded.indexOf(availableMap.getMapId());
                if (index >= 0) {
                    suggestions.set(index, availableMap);
                }
            }

            // Every id in availableMapIdsDownloaded came from downloadedMaps, so every slot of
            // suggestionsDownloaded is filled here.
            for (DownloadedMap downloadedMap : downloadedMaps) {
                int index = availableMapIdsDownloaded.indexOf(downloadedMap.getMapId());
                if (index >= 0) {
                    suggestionsDownloaded.set(index, downloadedMap);
                }
            }

            llMapsProgress.setVisibility(View.GONE);

            // Every candidate id goes into exactly one of the two lists, so both are empty only
            // when allAvailableMapIds is empty.
            if (suggestions.isEmpty() && suggestionsDownloaded.isEmpty()) {
                tvNoAvailableMaps.setVisibility(View.VISIBLE);
                llAvailableMaps.setVisibility(View.GONE);
                llDownloadedMaps.setVisibility(View.GONE);
            } else {
                tvNoAvailableMaps.setVisibility(View.GONE);

                // Only one list is visible at a time; the other adapter keeps its previous
                // contents.
                if (preferSuggestions(boundingBox, suggestions, suggestionsDownloaded)) {
                    availableMapsAdapter.update(suggestions);
                    llAvailableMaps.setVisibility(View.VISIBLE);
                    llDownloadedMaps.setVisibility(View.GONE);
                } else {
                    downloadedMapsAdapter.update(suggestionsDownloaded);
                    llAvailableMaps.setVisibility(View.GONE);
                    llDownloadedMaps.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Hides the strip when unlimited downloads are owned. The text shows the paywall title when no
     * free downloads remain; otherwise it shows the count through a plural resource, so a count of
     * 3 picks the plural form and formats 3 into it.
     */
    private void updateMapPaywall() {
        AppFeatureManager appFeatureManager = AppFeatureManager.getInstance();
        llMapPaywall.setVisibility(appFeatureManager.hasUnlimitedMapDownloads() ? View.GONE : View.VISIBLE);

        int remainingDownloads = MapManager.getInstance().getRemainingFreeMapDownloads();
        if (remainingDownloads == 0) {
            tvMapPaywall.setText(R.string.map_paywall_title);
        } else {
            tvMapPaywall.setText(getResources().getQuantityString(R.plurals.remaining_map_downloads, remainingDownloads, remainingDownloads));
        }
    }

    /**
     * ArrayAdapter whose update replaces the contents only when they differ, so unchanged data
     * does not trigger a redraw.
     */
    private static abstract class UpdatableArrayAdapter<T> extends ArrayAdapter<T> {

        UpdatableArrayAdapter(final Context context, final int resource) {
            super(context, resource);
        }

        /**
         * Compares sizes first, then items by position using equals, treating two nulls as equal.
         * For example, existing [A,B] and updated [A,C] differ at index 1, so the contents are
         * replaced. The loop does not run when the sizes already differ and stops at the first
         * mismatch.
         */
        public void update(final List<? extends T> updated) {
            int size = getCount();
            boolean needsUpdate = updated.size() != size;

            for (int i = 0; i < size && !needsUpdate; i++) {
                T updatedItem = updated.get(i);
                T existingItem = getItem(i);

                if (updatedItem == null) {
                    needsUpdate = existingItem != null;
                } else {
                    needsUpdate = !updatedItem.equals(existingItem);
                }
            }

            if (needsUpdate) {
                // Notifications are switched off during clear and back on before addAll, so only
                // addAll sends a single change notification.
                setNotifyOnChange(false);
                clear();
                setNotifyOnChange(true);
                addAll(updated);
            }
        }
    }

    private static class DownloadedMapsAdapter extends UpdatableArrayAdapter<DownloadedMap> {

        private MapDownloadHelper mapDownloadHelper;

        DownloadedMapsAdapter(final Context context, final MapDownloadHelper mapDownloadHelper) {
            // The resource id is -1 because getView builds every row itself and never inflates
            // that resource.
            super(context, -1);
            this.mapDownloadHelper = mapDownloadHelper;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            DownloadedMap downloadedMap = getItem(position);
            // A null entry has no row to render, so it fails loudly and reports the position and
            // count.
            if (downloadedMap == null) {
                throw new IllegalStateException("No DownloadedMap at " + position + ", size " + getCount());
            } else {
                // The matching AvailableMap is looked up by id so the cell can show catalogue data
                // alongside the download state.
                AvailableMap availableMap = MapManager.getInstance().getAvailableMap(downloadedMap.getMapId());
                // A recycled view is rebound only when it is already the right cell type; anything
                // else gets a new cell.
                if (convertView instanceof MyMapListCell) {
                    return ((MyMapListCell) convertView).set(mapDownloadHelper, availableMap, downloadedMap);
                } else {
                    return new MyMapListCell(getContext(), mapDownloadHelper, availableMap, downloadedMap);
                }
            }
        }
    }

    private static class AvailableMapsAdapter extends UpdatableArrayAdapter<AvailableMap> {

        private MapDownloadHelper mapDownloadHelper;

        AvailableMapsAdapter(final Context context, final MapDownloadHelper mapDownloadHelper) {
            super(context, -1);
            this.mapDownloadHelper = mapDownloadHelper;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            AvailableMap availableMap = getItem(position);
            if (availableMap == null) {
                throw new IllegalStateException("No AvailableMap at " + position + ", size " + getCount());
            } else {
                if (convertView instanceof NearbyMapListCell) {
                    // Rows are bound with the map's localized country name as their label.
                    return ((NearbyMapListCell) convertView).set(this.mapDownloadHelper, availableMap, availableMap.getCountryNameLocalized());
                } else {
                    return new NearbyMapListCell(getContext(), mapDownloadHelper, availableMap, availableMap.getCountryNameLocalized());
                }
            }
        }
    }
}
