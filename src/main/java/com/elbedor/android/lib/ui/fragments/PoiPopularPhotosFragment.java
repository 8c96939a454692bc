/*
 * Lists a place's popular photos taken from the host PoiPopularPhotosActivity. When a row is
 * tapped, it opens PoiImagePagerActivity on the whole list at the tapped position. The context
 * saved in onAttach serves as the photo source, the adapter context and the launcher, and it is
 * set before onCreateView runs.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.ImageObject;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.activities.PoiImagePagerActivity;
import com.elbedor.android.lib.ui.activities.PoiPopularPhotosActivity;
import com.elbedor.android.lib.ui.adapters.PoiPopularPhotosAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.ArrayList;

public class PoiPopularPhotosFragment extends ElbedorFragment {

    ArrayList<ImageObject> photos;

    View rootView;
    ListView lvPopularPhotos;
    Context mContext;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // Inflated with no parent, so the layout parameters of the XML root are not applied.
        rootView = inflater.inflate(R.layout.fragment_poi_popular_photos, null);

        // onAttach runs before onCreateView, so mContext is already set here; a host of any other
        // type makes this cast throw.
        photos = ((PoiPopularPhotosActivity)mContext).getPhotos();

        lvPopularPhotos = (ListView) rootView.findViewById(R.id.lv_popular_photos);
        PoiPopularPhotosAdapter adapter = new PoiPopularPhotosAdapter(mContext, photos, false);
        lvPopularPhotos.setAdapter(adapter);
        lvPopularPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                startPoiImagePagerActivity(position);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Does nothing for a null or empty list. The launch goes through the host activity with
     * PoiActivity.REQUEST_IMAGE_PAGER, so the result is delivered to that activity rather than to
     * this fragment.
     */
    public void startPoiImagePagerActivity(int position) {
        if (photos != null && photos.size() > 0) {
            Intent intent = new Intent(mContext, PoiImagePagerActivity.class);
            intent.putParcelableArrayListExtra("extra_hub_images", photos);
            intent.putExtra("extra_position", position);
            ((Activity)mContext).startActivityForResult(intent, PoiActivity.REQUEST_IMAGE_PAGER);
        }
    }
}
