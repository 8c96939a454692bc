/*
 * Shows the map storage locations as a radio list, loaded off the main thread, and reports the
 * user's choice to the host activity. onCreateView hides the radio group behind a spinner and
 * fetches locations from MapManager on a background thread. It then builds one radio button per
 * location and keeps a SparseArray from each button's id to its location, so the group's
 * checked-change callback can map a checked id back to a location. The host receives selections
 * and the save-button state only if it implements SelectMapStorageListener; onAttach sets that
 * link and onDetach clears it.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.List;

public class SelectMapStorageFragment extends ElbedorFragment {

    /**
     * Null while detached or when the host does not implement the interface; every use below
     * checks it first.
     */
    private SelectMapStorageListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        final Context ctx = getContext();
        View content = inflater.inflate(R.layout.fragment_select_mapstorage, root, false);

        final TextView tvSubtitle = content.findViewById(R.id.tv_select_mapstorage_subtitle);
        final RadioGroup rgStorageOptions = content.findViewById(R.id.rg_storage_options);
        final ProgressBar pbLoading = content.findViewById(R.id.pbLoading);
        // The group stays hidden until onPostExecute has filled it, so a partly built list is
        // never shown.
        rgStorageOptions.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);

        // THREAD_POOL_EXECUTOR runs this lookup in parallel instead of queuing it behind other
        // AsyncTasks on the default serial executor.
        new AsyncTask<Void, Void, List<MapManager.StorageLocation>>() {
            @Override
            protected List<MapManager.StorageLocation> doInBackground(Void... params) {
                return MapManager.getInstance().getStorageLocations(ctx);
            }

            @Override
            protected void onPostExecute(List<MapManager.StorageLocation> storageLocations) {
                pbLoading.setVisibility(View.GONE);
                // Clears buttons left from an earlier run before adding the new ones.
                rgStorageOptions.removeAllViews();
                // Filled as buttons are added; the checked-change listener resolves checked ids
                // through it.
                final SparseArray<MapManager.StorageLocation> storageLocationsById = new SparseArray<>();

                if (storageLocations != null) {
                    for (MapManager.StorageLocation location : storageLocations) {
                        RadioButton rbOption = new RadioButton(ctx);
                        String locationName = location.getDisplayableName(ctx);

                        String statusText = location.getStatusText(ctx);
                        if (statusText != null) {
                            // The status span starts at the newline, so it covers the newline and
                            // the status text. For example, the name "Internal" gives 8, the index
                            // of the "\n".
                            int indexOfNameEnd = locationName.length();
                            String nameAndStatusText = locationName + "\n" + statusText;
                            SpannableStringBuilder spannableString = new SpannableStringBuilder(nameAndStatusText);
                            spannableString.setSpan(
                                    new ForegroundColorSpan(
                                            ContextCompat.getColor(ctx, R.color.map_storage_location_status)),
                                    indexOfNameEnd, nameAndStatusText.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // Shrinks the status line to 80% of the name's text size.
                            spannableString.setSpan(new RelativeSizeSpan(0.8f), indexOfNameEnd, nameAndStatusText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            rbOption.setText(spannableString);
                        } else {
                            rbOption.setText(locationName);
                        }

                        rbOption.setEnabled(location.isSelectable());
                        // RadioGroup gives an id to a child that has none when the child is added,
                        // so getId below returns a usable key only after addView.
                        rgStorageOptions.addView(rbOption);
                        // Checking after addView lets the group track this button as its checked
                        // child.
                        rbOption.setChecked(location.isSelected());
                        storageLocationsById.put(rbOption.getId(), location);

                        // Switches the subtitle to explain when the current storage can no longer
                        // be chosen.
                        if (location.isSelected() && !location.isSelectable()) {
                            tvSubtitle.setText(R.string.storage_selection_dialog_subtitle_selected_storage_unselectable);
                        }
                    }
                }

                // Set after the initial setChecked calls, so preselecting the current location
                // does not report a selection to the host.
                rgStorageOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        if (listener != null) {
                            MapManager.StorageLocation selectedStorageLocation =
                                    storageLocationsById.get(checkedId);
                            // Ids without an entry are ignored, such as -1 when the group's check
                            // is cleared.
                            if (selectedStorageLocation != null) {
                                listener.onStorageLocationSelected(selectedStorageLocation);
                            }
                        }
                    }
                });

                rgStorageOptions.setVisibility(View.VISIBLE);

                if (listener != null) {
                    // Saving is enabled only when at least one location came back; a null or empty
                    // list disables it.
                    listener.enableSaveButton(storageLocations != null && !storageLocations.isEmpty());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return content;
    }

    /**
     * Callbacks the host activity implements to receive the picked location and to enable or
     * disable its save action.
     */
    public interface SelectMapStorageListener {
        void onStorageLocationSelected(MapManager.StorageLocation selectedLocation);
        void enableSaveButton(boolean enabled);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves listener null, and the fragment then
        // reports nothing.
        if (context instanceof SelectMapStorageListener) {
            listener = (SelectMapStorageListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
