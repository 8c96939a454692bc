package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.WebViewFragment;

/**
 * Shows a web page with a title.
 */
public class WebViewActivity extends ElbedorActivity {

    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_URL = "EXTRA_URL";
    private static final String EXTRA_SUPPORT_ZOOM = "EXTRA_SUPPORT_ZOOM";

    private static final String FRAGMENT_TAG = "web_view";

    public static Intent getDefaultIntent(Context context, String title, String url, boolean supportZoom) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_SUPPORT_ZOOM, supportZoom);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_web_view);

        Intent intent = getIntent();
        Toolbar toolbar = findViewById(R.id.toolbar);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            toolbar.setTitle(title);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            WebViewFragment fragment = new WebViewFragment();
            fragment.setArguments(intent.getStringExtra(EXTRA_URL), intent.getBooleanExtra(EXTRA_SUPPORT_ZOOM, false));
            fragmentManager.beginTransaction()
                    .add(R.id.fl_web_view_container, fragment, FRAGMENT_TAG)
                    .commit();
        }
    }
}
