package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * The user's lists (MyListsFragment); a tap opens a list. The menu sorts the lists (SortByActivity) and creates a new
 * one (CreateListActivity).
 */
public class MyListsActivity extends ElbedorActivity {

    private static final String LIST_CREATION_CHANNEL = "my_lists_add_list_button";

    public static Intent getDefaultIntent(Context context) {
        return new Intent(context, MyListsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_my_lists);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.parts_my_lists);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            TrackingManager.getInstance().tagEvent("My_lists_screen_opened");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_lists, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_create_list) {
            startActivity(CreateListActivity.getDefaultIntent(this, null, null, LIST_CREATION_CHANNEL));
            return true;
        } else if (item.getItemId() == R.id.menu_sort_by) {
            startActivity(SortByActivity.getListSortIntent(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
