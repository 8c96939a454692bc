package com.elbedor.android.lib.ui.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.AllMapsListFragment;

/**
 * Browses the available maps level by level (continents, countries, states, categories, maps) or searches them by
 * name. Each browse level is its own instance of this activity; a started map download finishes the whole chain.
 */
public class AllMapsActivity extends ElbedorActivity {

    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_PARENT_NAME = "parent_name";
    private static final String EXTRA_CONTENT_URI = "contentUri";
    private static final String EXTRA_DISCOVER_CHANNEL = "download_map.discover_channel";

    private static final int REQUEST_BROWSE = 111;
    private static final String FRAGMENT_TAG = "all_maps_list";

    private AllMapsListFragment fragment;
    private EditText etSearch;

    /**
     * @return the intent for the first browse level, the list of continents
     */
    public static Intent getBrowseIntent(Context context, String discoverChannel) {
        Intent intent = new Intent(context, AllMapsActivity.class);
        intent.putExtra(EXTRA_MODE, AllMapsListFragment.Mode.LISTCONTINENTS.name());
        intent.putExtra(EXTRA_DISCOVER_CHANNEL, discoverChannel);
        return intent;
    }

    /**
     * @param mode an {@link AllMapsListFragment.Mode} name, listing the rows of contentUri
     */
    public static Intent getBrowseIntent(Context context, String discoverChannel, Uri contentUri, String mode, String parentName) {
        Intent intent = new Intent(context, AllMapsActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_CONTENT_URI, contentUri);
        intent.putExtra(EXTRA_PARENT_NAME, parentName);
        intent.putExtra(EXTRA_DISCOVER_CHANNEL, discoverChannel);
        return intent;
    }

    public static Intent getSearchIntent(Context context, String discoverChannel, String query) {
        Intent intent = new Intent(context, AllMapsActivity.class);
        intent.putExtra(SearchManager.ACTION_KEY, Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        intent.putExtra(EXTRA_DISCOVER_CHANNEL, discoverChannel);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_maps);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragment = (AllMapsListFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new AllMapsListFragment();
            fragmentManager.beginTransaction().add(R.id.fl_all_maps_container, fragment, FRAGMENT_TAG).commit();
        }

        etSearch = findViewById(R.id.et_all_maps_search);
        if (Intent.ACTION_SEARCH.equals(getIntent().getStringExtra(SearchManager.ACTION_KEY))) {
            etSearch.setVisibility(View.VISIBLE);
            if (savedInstanceState == null) {
                etSearch.setText(getIntent().getStringExtra(SearchManager.QUERY));
            }
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    fragment.updateSearchQuery(s.toString());
                }
            });
            etSearch.requestFocus();
        } else {
            etSearch.setVisibility(View.GONE);
        }
    }

    public void closeKeyboard() {
        View view = getCurrentFocus();
        if (view == null) {
            view = etSearch;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a deeper browse level started a map download: close this level as well
        if (requestCode == REQUEST_BROWSE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
