/*
 * Lets the user name a private place held by SetPrivatePlaceNameActivity, using a text field
 * prefilled with the current name, a list of nearby places as suggestions, and a save menu item.
 * Picking a suggestion replaces the activity's place. Saving instead writes the typed text into
 * the place's name. Both paths set the activity's result to true and finish it. The save item's
 * visibility follows the field's content through the TextWatcher methods, and onResume opens the
 * keyboard after a short delay. None of the field or suggestion setup happens unless the host is
 * that activity and it holds a place.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.search.SearchManager;
import com.elbedor.android.lib.common.search.SearchResultListener;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.SetPrivatePlaceNameActivity;
import com.elbedor.android.lib.ui.adapters.PoiSearchResultAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorDialogFragment;

public class SetPrivatePlaceNameFragment extends ElbedorDialogFragment implements TextWatcher {

    /**
     * Assigned only when the host activity supplies a place.
     */
    private EditText etPoiName;
    /**
     * Set in onCreateOptionsMenu; until then afterTextChanged has no item to update.
     */
    private MenuItem miSave;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState) {
        LayoutInflater contextThemeWrapperInflater = LayoutInflater.from(getContext());
        View root = contextThemeWrapperInflater.inflate(R.layout.fragment_set_private_place_name, rootView, false);

        // getDialog is non-null only when shown as a dialog; the keyboard is then requested to
        // appear with the window.
        Dialog d = getDialog();
        if (d != null) {
            Window w = d.getWindow();
            if (w != null) {
                w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }

        final Activity activity = getLifecycleActivity();
        if (activity instanceof SetPrivatePlaceNameActivity) {
            final Place place = ((SetPrivatePlaceNameActivity) activity).getPlace();
            if (place != null) {
                etPoiName = root.findViewById(R.id.et_poi_name);
                etPoiName.setText(place.getLocalizedName());
                etPoiName.requestFocus();
                // Selecting the whole prefilled name means the first keystroke replaces it.
                etPoiName.selectAll();
                // Added after setText, so the prefill does not trigger afterTextChanged.
                etPoiName.addTextChangedListener(this);

                final LinearLayout llPlaceSuggestions = root.findViewById(R.id.ll_place_suggestions);
                final ProgressBar pbLoading = root.findViewById(R.id.pbLoading);
                // Choosing a suggestion swaps in that place with its own name and closes the
                // screen without a save tap.
                final PoiSearchResultAdapter adapter = new PoiSearchResultAdapter(new PoiSearchResultAdapter.OnSearchResultClickedListener() {
                    @Override
                    public void onPlaceClicked(Place place) {
                        ((SetPrivatePlaceNameActivity) activity).setPlace(place);
                        ((SetPrivatePlaceNameActivity) activity).setResult(true);
                        activity.finish();
                    }
                });
                final RecyclerView rvPlaceSuggestions = root.findViewById(R.id.rv_place_suggestions);
                rvPlaceSuggestions.setLayoutManager(new LinearLayoutManager(root.getContext()));
                rvPlaceSuggestions.setAdapter(adapter);
                // The spinner stays until results arrive; the list is made visible only in
                // onResult.
                pbLoading.setVisibility(View.VISIBLE);

                // Asks for up to 40 places sorted by distance within radius 100 of the place's
                // location, with address search turned off.
                SearchManager.getInstance().search(new ElbedorSearchQuery(ElbedorSearchQuery.SearchContext.PRIVATE_PLACE_SAVING_SUGGESTIONS)
                        .setAttemptAddressSearch(false)
                        .setSearchType(ElbedorSearchQuery.SearchType.SEARCH_TYPE_DISTANCE)
                        .setLocation(place.getLocation())
                        .setRadius(100)
                        .setPrecision(1)
                        .setHitsPerPage(40)
                        , new SearchResultListener() {
                            @Override
                            public void onResult(ElbedorSearchResult result) {
                                adapter.addPlaces(result.getSearchResults());
                                pbLoading.setVisibility(View.GONE);
                                rvPlaceSuggestions.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(Exception e) {
                                // On failure the whole suggestions section is hidden instead of
                                // showing an empty list.
                                llPlaceSuggestions.setVisibility(View.GONE);
                            }
                        });
            }
        }
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        final Activity activity = getLifecycleActivity();
        if (activity != null) {
            // new Handler() binds to the main looper because onResume runs on the main thread; the
            // 300 ms delay gives the window time to take focus before the keyboard is requested.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the keyboard if the activity began closing during the delay.
                    if (activity.isFinishing()) {
                        return;
                    }

                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(etPoiName, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }, 300);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the save item, whatever the host activity had added.
        if (menu != null && menu.size() > 0) {
            menu.clear();
        }

        // Inflates the save-only menu into the emptied menu.
        inflater.inflate(R.menu.only_save, menu);
        miSave = menu != null ? menu.findItem(R.id.btn_save) : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Activity a = getLifecycleActivity();
        if (a instanceof SetPrivatePlaceNameActivity) {
            if (item.getItemId() == R.id.btn_save) {
                ((SetPrivatePlaceNameActivity)a).setResult(true);
                Place place = ((SetPrivatePlaceNameActivity) a).getPlace();
                // The name is stored exactly as typed.
                place.setName(etPoiName.getText().toString());
                a.finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Edits made before the menu exists do not change the save item.
        if (miSave != null) {
            // The save item is visible only while StringHelper.isNotEmpty accepts the field's
            // text.
            miSave.setVisible(StringHelper.isNotEmpty(s.toString()));
        }
    }
}
