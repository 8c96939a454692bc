package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.SignUpEmailFragment;

/**
 * Sign up with name, email and password (hosts SignUpEmailFragment).
 */
public class SignUpEmailActivity extends ElbedorActivity {

    private static final String FRAGMENT_TAG = "SignUpEmailFragment";

    public static Intent getDefaultIntent(Context context) {
        return new Intent(context, SignUpEmailActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.hub_title_signup);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_account_fragment_container, new SignUpEmailFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }
}
