package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * Edits a list's name, visibility, colour and icon (EditListFragment, which handles the save item).
 * Finishes at once when the list does not exist (any more).
 */
public class EditListActivity extends ElbedorActivity {

    private static final String EXTRA_LIST_ID = "EXTRA_LIST_ID";

    public static Intent getDefaultIntent(Context context, long listId) {
        Intent intent = new Intent(context, EditListActivity.class);
        intent.putExtra(EXTRA_LIST_ID, listId);
        return intent;
    }

    private HubList list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        list = HubList.queryByLocalId(getContentResolver(), getIntent().getLongExtra(EXTRA_LIST_ID, -1L));
        if (list == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_edit_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.parts_edit_list);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.only_save, menu);
        return true;
    }

    public HubList getList() {
        return list;
    }
}
