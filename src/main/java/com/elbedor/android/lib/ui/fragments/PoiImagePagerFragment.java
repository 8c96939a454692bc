/*
 * Shows a swipeable pager of a place's images and takes the image list and the starting index from
 * its host. The host must be a PoiImagePagerActivity, or the casts throw.
 */
package com.elbedor.android.lib.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.PoiImagePagerActivity;
import com.elbedor.android.lib.ui.adapters.PoiImagePagerAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.views.TouchImageViewPager;

public class PoiImagePagerFragment extends ElbedorFragment {

    private PoiImagePagerAdapter mAdapter;
    private TouchImageViewPager mViewPager;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_poi_image_pager, container, false);

        mViewPager = (TouchImageViewPager) view.findViewById(R.id.pager);
        mAdapter = new PoiImagePagerAdapter(getLifecycleActivity(), ((PoiImagePagerActivity) getLifecycleActivity()).getImages());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(((PoiImagePagerActivity) getLifecycleActivity()).getPosition());

        return view;
    }

    /**
     * Returns the page currently shown, or 0 before onCreateView has created the pager.
     */
    public int getPagerPosition() {
        return (mViewPager == null) ? 0 : mViewPager.getCurrentItem();
    }

}
