/*
 * Receives a list of popular photos in the intent, shows its layout under a toolbar with a fixed
 * title and up navigation, and exposes the list through getPhotos for the screen's content.
 */
package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.ImageObject;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

import java.util.ArrayList;

public class PoiPopularPhotosActivity extends ElbedorActivity {

    public static final String EXTRA_POPULAR_PHOTOS = "EXTRA_POPULAR_PHOTOS";

    /**
     * Package-private. Null when the extra is missing or when onCreate returned early because the
     * activity was finishing.
     */
    ArrayList<ImageObject> photos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        photos = getIntent().getParcelableArrayListExtra(EXTRA_POPULAR_PHOTOS);

        setContentView(R.layout.activity_poi_popular_photos);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title is put on the toolbar before it becomes the support action bar.
        toolbar.setTitle(getString(R.string.poi_popular_photos));
        setSupportActionBar(toolbar);

        // Enable up navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public ArrayList<ImageObject> getPhotos() {
        return photos;
    }
}
