package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.ViewTocFragment;

/**
 * The table of contents of a wikipedia article (extras "html", "wikientry_uri"); the chosen entry comes back as
 * "EXTRA_WIKI_ANCHOR".
 */
public class ViewTocActivity extends ElbedorActivity {

    private static final String FRAGMENT_TAG = "view_toc";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_view_toc);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.poi_wiki_toc);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setResult(RESULT_CANCELED);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fl_view_toc_container, new ViewTocFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }
}
