package com.elbedor.android.lib.ui.activities.supertypes;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's screens: the toolbar's up button goes back.
 */
public abstract class ElbedorActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
