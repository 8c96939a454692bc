/*
 * Shows a full-screen pager over a list of images, starting at a position given in the intent. The
 * fragment in the layout reads getImages and getPosition. The current pager position is saved
 * across recreation and returned as a RESULT_OK extra when the user presses back.
 */
package com.elbedor.android.lib.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.ImageObject;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.PoiImagePagerFragment;

import java.util.ArrayList;

public class PoiImagePagerActivity extends ElbedorActivity {
    public static final String EXTRA_HUB_IMAGES = "extra_hub_images";
    public static final String EXTRA_POSITION = "extra_position";

    private ArrayList<ImageObject> mImages;
    /**
     * Starts at the first image unless the intent or the saved state gives another position.
     */
    private int mPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        // Without extras the activity calls finish but still runs the rest of onCreate, so images
        // stay null and position stays 0.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(EXTRA_HUB_IMAGES)) {
                mImages = getIntent().getExtras().getParcelableArrayList(EXTRA_HUB_IMAGES);
            }

            if (getIntent().getExtras().containsKey(EXTRA_POSITION)) {
                mPosition = getIntent().getExtras().getInt(EXTRA_POSITION);
                getIntent().getExtras().remove(EXTRA_POSITION);
            }
        } else {
            finish();
        }
        // A saved position overrides the one from the intent. For example, if the intent says 0
        // and the user swipes to 3 before rotating, the recreated pager uses 3.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_POSITION)) {
            mPosition = savedInstanceState.getInt(EXTRA_POSITION);
        }
        setContentView(R.layout.activity_poi_image_pager);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar is installed as the action bar and then hidden straight away, so the pager
        // has no visible bar.
        getSupportActionBar().hide();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Depends on getFragment finding the pager fragment in the layout.
        outState.putInt(EXTRA_POSITION, getFragment().getPagerPosition());
        super.onSaveInstanceState(outState);
    }

    public ArrayList<ImageObject> getImages() {
        return mImages;
    }

    public int getPosition() {
        return mPosition;
    }

    private PoiImagePagerFragment getFragment() {
        return (PoiImagePagerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_poi_image_pager);
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        // The current page is returned under the same EXTRA_POSITION key that the caller used to
        // send the starting page.
        returnIntent.putExtra(EXTRA_POSITION, getFragment().getPagerPosition());
        setResult(Activity.RESULT_OK, returnIntent);

        // Calls finish directly instead of super.onBackPressed, so the result set just above is
        // the one delivered.
        finish();
    }

}
