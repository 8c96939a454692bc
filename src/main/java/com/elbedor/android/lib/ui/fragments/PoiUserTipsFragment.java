/*
 * Shows a place's user tips in a list view, taking the tips and the tracking attributes from the
 * hosting activity through the context saved in onAttach.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubTip;
import com.elbedor.android.lib.ui.activities.PoiUserTipsActivity;
import com.elbedor.android.lib.ui.adapters.PoiUserTipsAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.ArrayList;
import java.util.Map;

public class PoiUserTipsFragment extends ElbedorFragment {

    Context mContext;
    View rootView;
    ListView lvPoiTips;
    
    PoiUserTipsAdapter adapter;
    
    ArrayList<HubTip> tips;
    
    Map<String, Object> attrs;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root layout params are not applied.
        rootView = inflater.inflate(R.layout.fragment_poi_user_tips, null);
        
        // The context saved in onAttach, which runs before onCreateView, is cast to
        // PoiUserTipsActivity, so the fragment has to be hosted by that activity.
        tips = ((PoiUserTipsActivity) mContext).getTips();

        attrs = ((PoiUserTipsActivity) mContext).getTrackingAttrs();
        
        lvPoiTips = (ListView)rootView.findViewById(R.id.lv_poi_tips);
        adapter = new PoiUserTipsAdapter(mContext, tips, attrs);
        lvPoiTips.setAdapter(adapter);
        
        return rootView;
    }
    
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.mContext = activity;   
    }
}
