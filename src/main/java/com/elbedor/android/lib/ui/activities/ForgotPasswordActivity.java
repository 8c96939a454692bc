package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.ForgotPasswordFragment;

/**
 * Requests a password reset mail (hosts ForgotPasswordFragment).
 */
public class ForgotPasswordActivity extends ElbedorActivity {

    private static final String FRAGMENT_TAG = "ForgotPasswordFragment";

    public static Intent getDefaultIntent(Context context) {
        return new Intent(context, ForgotPasswordActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.hub_title_forgot_password);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_account_fragment_container, new ForgotPasswordFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }
}
