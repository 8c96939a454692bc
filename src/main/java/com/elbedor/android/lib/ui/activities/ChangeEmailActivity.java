package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.ChangeEmailFragment;

/**
 * Changing the email address (hosts ChangeEmailFragment).
 */
public class ChangeEmailActivity extends ElbedorActivity {

    private static final String FRAGMENT_TAG = "ChangeEmailFragment";

    public static Intent getDefaultIntent(Context context) {
        return new Intent(context, ChangeEmailActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.hub_title_change_email);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_account_fragment_container, new ChangeEmailFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }
}
