package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * Creates a new list (CreateListFragment, which handles the save item and returns the new list's id as "LIST_ID").
 * The place and the message, both optional, only feed the name suggestions.
 */
public class CreateListActivity extends ElbedorActivity {

    private static final String EXTRA_PLACE = "EXTRA_PLACE";
    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    private static final String EXTRA_LIST_CREATION_CHANNEL = "EXTRA_LIST_CREATION_CHANNEL";

    public static Intent getDefaultIntent(Context context, Place place, HubMessage message, String listCreationChannel) {
        Intent intent = new Intent(context, CreateListActivity.class);
        if (place != null) {
            intent.putExtra(EXTRA_PLACE, place);
        }
        if (message != null) {
            intent.putExtra(EXTRA_MESSAGE, message);
        }
        intent.putExtra(EXTRA_LIST_CREATION_CHANNEL, listCreationChannel);
        return intent;
    }

    private Place place;
    private HubMessage message;
    private String listCreationChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();
        place = intent.getParcelableExtra(EXTRA_PLACE);
        message = intent.getParcelableExtra(EXTRA_MESSAGE);
        listCreationChannel = intent.getStringExtra(EXTRA_LIST_CREATION_CHANNEL);

        setContentView(R.layout.activity_create_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.parts_create_list);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.only_save, menu);
        return true;
    }

    public Place getPlace() {
        return place;
    }

    public HubMessage getMessage() {
        return message;
    }

    public String getListCreationChannel() {
        return listCreationChannel;
    }
}
