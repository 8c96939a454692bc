package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.MyListDetailsFragment;

/**
 * The places of one list (MyListDetailsFragment, whose collapsing toolbar is this screen's action bar). The options
 * menu offers the list actions, or the actions on the selected places while places are being selected; back and up
 * leave the selection first.
 */
public class MyListDetailsActivity extends ElbedorActivity {

    private static final String EXTRA_LIST_ID = "EXTRA_LIST_ID";
    private static final String EXTRA_CAME_FROM = "EXTRA_CAME_FROM";

    public static Intent getDefaultIntent(Context context, Long listId, String cameFrom) {
        Intent intent = new Intent(context, MyListDetailsActivity.class);
        intent.putExtra(EXTRA_LIST_ID, listId != null ? listId : -1L);
        intent.putExtra(EXTRA_CAME_FROM, cameFrom);
        return intent;
    }

    private long listId;
    private MyListDetailsFragment fragment;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();
        listId = intent.getLongExtra(EXTRA_LIST_ID, -1L);

        setContentView(R.layout.activity_my_list_details);

        fragment = (MyListDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_my_list_details);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            HubList list = HubList.queryByLocalId(getContentResolver(), listId);
            if (list != null) {
                TrackingManager.getInstance().tagEvent("List_detail_shown", list.getTrackingParams(),
                        "came_from", intent.getStringExtra(EXTRA_CAME_FROM));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateNavigationIcon();
    }

    public long getListId() {
        return listId;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean selectionMode = fragment != null && fragment.isInSelectionMode();
        getMenuInflater().inflate(selectionMode ? R.menu.my_list_details_selection : R.menu.my_list_details, menu);
        return true;
    }

    /**
     * Shows the navigation icon and the menu for the current mode: a close icon while places are selected, else the up
     * arrow in the colour the collapsing toolbar gives it.
     */
    public void updateNavigationIcon() {
        invalidateOptionsMenu();
        if (toolbar == null || fragment == null) {
            return;
        }
        if (fragment.isInSelectionMode()) {
            toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel);
        } else {
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
            if (upArrow != null) {
                upArrow = upArrow.mutate();
                upArrow.setColorFilter(fragment.getNavigationIconColorFilter());
                toolbar.setNavigationIcon(upArrow);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (fragment != null && fragment.isInSelectionMode()) {
            fragment.setSelectionMode(false);
        } else {
            super.onBackPressed();
        }
    }
}
