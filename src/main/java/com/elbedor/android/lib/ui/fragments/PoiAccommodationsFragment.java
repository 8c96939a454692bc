/*
 * Shows the host activity's places as a list of accommodations and hands a tapped place to that
 * activity to open its screen. The context captured in onAttach supplies both the place list and
 * the launch call. The last tapped place is kept so it can be reloaded from the local database
 * when a result comes back.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.PoiAccommodationsActivity;
import com.elbedor.android.lib.ui.adapters.AccommodationsListAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.List;

/**
 * Fragment for Accommodations List.
 *
 */
public class PoiAccommodationsFragment extends ElbedorFragment {
	
	
	
	View 					rootView;
	Context					mContext;
	ListView				lvAccommodations;
	AccommodationsListAdapter		adapter;
	
	Place				selectedPoi;
	
	List<Place>					pois;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_poi_accommodations, container, false);
		
		lvAccommodations = (ListView) rootView.findViewById(R.id.lv_accommodations_nearby);
		
		// The host must be a PoiAccommodationsActivity here because the cast is unconditional;
		// onAttach has already set mContext before this runs.
		pois	= ((PoiAccommodationsActivity)mContext).getPois();
		adapter = new AccommodationsListAdapter(mContext, pois, null);
		
		lvAccommodations.setAdapter(adapter);
		lvAccommodations.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Remembered so onActivityResult knows which place to refresh.
				selectedPoi = adapter.getItem(position);
				
				if(mContext instanceof PoiAccommodationsActivity){
					((PoiAccommodationsActivity)mContext).launchPlaceScreen(selectedPoi);
				}
			}
		});
		
		return rootView;
	}
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Still null until the first tap, in which case there is nothing to reload.
		if(selectedPoi != null){
			selectedPoi.loadFromLocalDb(mContext.getContentResolver());
		}
	}
}
