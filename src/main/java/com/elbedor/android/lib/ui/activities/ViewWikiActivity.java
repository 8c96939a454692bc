package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.ViewWikiFragment;

/**
 * The wikipedia article of a place (extra "EXTRA_PLACE"); offline articles have a table of contents.
 */
public class ViewWikiActivity extends ElbedorActivity {

    private static final String EXTRA_PLACE = "EXTRA_PLACE";
    private static final String EXTRA_WIKI_ANCHOR = "EXTRA_WIKI_ANCHOR";

    private static final String FRAGMENT_TAG = "view_wiki";

    private static final int REQUEST_TOC = 1;

    private ViewWikiFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        Place place = getIntent().getParcelableExtra(EXTRA_PLACE);
        if (place == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_view_wiki);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(place.getLocalizedName());
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragment = (ViewWikiFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = ViewWikiFragment.newInstance(place);
            fragmentManager.beginTransaction()
                    .add(R.id.fl_view_wiki_container, fragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_wiki, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_frag_toc) {
            if (fragment.hasToc()) {
                Place place = fragment.getPlace();
                startActivityForResult(FrameworkHelper.getViewTocIntent(this, fragment.getTocHtml(),
                        place != null ? place.getLocalizedOfflineWikiArticleFileName() : null), REQUEST_TOC);
            } else {
                NotificationHelper.showDialog(this, R.string.error_no_toc);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_TOC && resultCode == RESULT_OK && data != null) {
            String anchor = data.getStringExtra(EXTRA_WIKI_ANCHOR);
            if (anchor != null) {
                fragment.loadAnchor(anchor);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (fragment != null && fragment.canGoBack()) {
            fragment.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
