package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.ChangePasswordFragment;

/**
 * Changes the password, or sets a new one with the code of a password reset link (hosts ChangePasswordFragment,
 * which submits on the menu item).
 */
public class ChangePasswordActivity extends ElbedorActivity {

    private static final String FRAGMENT_TAG = "ChangePasswordFragment";
    private static final String EXTRA_ACTION = "EXTRA_ACTION";
    private static final String EXTRA_TOKEN = "EXTRA_TOKEN";

    public enum Action {
        ACTION_CHANGE_PASSWORD,
        ACTION_RESET_PASSWORD
    }

    private Action action;
    private String token;

    public static Intent getDefaultIntent(Context context) {
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        intent.putExtra(EXTRA_ACTION, Action.ACTION_CHANGE_PASSWORD);
        return intent;
    }

    /**
     * @param code the code of the password reset link
     */
    public static Intent getResetPasswordIntent(Context context, String code) {
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        intent.putExtra(EXTRA_ACTION, Action.ACTION_RESET_PASSWORD);
        intent.putExtra(EXTRA_TOKEN, code);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        action = (Action) intent.getSerializableExtra(EXTRA_ACTION);
        if (action == null) {
            action = Action.ACTION_CHANGE_PASSWORD;
        }
        token = intent.getStringExtra(EXTRA_TOKEN);

        setContentView(R.layout.activity_account);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(action == Action.ACTION_RESET_PASSWORD ? R.string.hub_title_reset_password : R.string.hub_title_change_password);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_account_fragment_container, new ChangePasswordFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // the fragment handles the item
        getMenuInflater().inflate(R.menu.account_submit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public Action getAction() {
        return action;
    }

    public String getToken() {
        return token;
    }
}
