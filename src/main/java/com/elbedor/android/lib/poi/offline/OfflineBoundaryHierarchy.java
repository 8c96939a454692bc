/*
 * Describes where a place lies by giving up to two names from an eleven-level boundary list, or
 * the name of a downloaded map, and carries that data across a Parcel. One constructor copies the
 * names from a BoundaryIndexable; the private one rebuilds an object from a Parcel in exactly the
 * order writeToParcel writes it.
 */
package com.elbedor.android.lib.poi.offline;

import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.BoundaryHierarchy;
import com.elbedor.android.lib.poi.entities.offlinealgolia.BoundaryIndexable;

public class OfflineBoundaryHierarchy implements BoundaryHierarchy{

	private static final int NUM_BOUNDARIES = 11;

	private int boundary_id;
	/**
	 * Index i holds the value of getBoundary_(i+1), so index 10 is the last level read and the
	 * first one the description looks at.
	 */
	private String[] boundaryNames = new String[NUM_BOUNDARIES];
	private String boundary_empty;
	private int mapId;
	
	/**
	 * The reads must follow writeToParcel's order exactly: an int, eleven strings, the empty-case
	 * string, then an int; any mismatch shifts every later value.
	 */
	private OfflineBoundaryHierarchy(Parcel source){
		boundary_id = source.readInt();
		for (int i = 0; i < NUM_BOUNDARIES; i++) {
			boundaryNames[i] = ParcelHelper.readStringFromParcel(source);
		}
		boundary_empty = ParcelHelper.readStringFromParcel(source);
		mapId = source.readInt();
	}

	public OfflineBoundaryHierarchy(BoundaryIndexable foursqrPlace, int mapId) {
		boundary_id = foursqrPlace.getBoundary_id(); 
		boundaryNames[0] = foursqrPlace.getBoundary_1(); 
		boundaryNames[1] = foursqrPlace.getBoundary_2(); 
		boundaryNames[2] = foursqrPlace.getBoundary_3(); 
		boundaryNames[3] = foursqrPlace.getBoundary_4(); 
		boundaryNames[4] = foursqrPlace.getBoundary_5(); 
		boundaryNames[5] = foursqrPlace.getBoundary_6(); 
		boundaryNames[6] = foursqrPlace.getBoundary_7(); 
		boundaryNames[7] = foursqrPlace.getBoundary_8(); 
		boundaryNames[8] = foursqrPlace.getBoundary_9(); 
		boundaryNames[9] = foursqrPlace.getBoundary_10(); 
		boundaryNames[10] = foursqrPlace.getBoundary_11(); 
		boundary_empty = foursqrPlace.getBoundary_empty();
		this.mapId = mapId;
	}

	@Override
	public String getBoundaryDescription() {
		// An id of 0 prefers the localized name of the map with this mapId; if MapManager returns
		// no map, the boundary names are used instead.
		if (boundary_id == 0) {
			DownloadedMap dm = MapManager.getInstance().getRenderableDownloadedMap(mapId);
			if (dm != null) {
				return dm.getNameLocalized();
			}
		}
		int num_boundaries = 0;
		String boundaryString = "";
		// Scans from index 10 down and stops after two non-empty names; for example, with [10]
		// null, [9] "Lyon", [8] "" and [7] "Rhone", the result is "Lyon, Rhone".
		for (int i = NUM_BOUNDARIES - 1; i >= 0 && num_boundaries < 2; i--) {
			if (boundaryNames[i] != null && boundaryNames[i].length() != 0) {
				if (num_boundaries != 0) { // not the first
					boundaryString += ", " + boundaryNames[i];
				} else {
					boundaryString = boundaryNames[i];
				}
				num_boundaries++;
			}
		}
		// With no non-empty name the result is boundary_empty, which may itself be null.
		if (num_boundaries == 0) {
			boundaryString = boundary_empty;
		}
		return boundaryString;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(boundary_id);
		for (int i = 0; i < NUM_BOUNDARIES; i++) {
			ParcelHelper.writeStringToParcel(dest, boundaryNames[i]);
		}
		ParcelHelper.writeStringToParcel(dest, boundary_empty);
		dest.writeInt(mapId);
	}

	/**
	 * Declared with the BoundaryHierarchy type, so unparceling returns the interface type while
	 * the object inside is this class.
	 */
	public static final Parcelable.Creator<BoundaryHierarchy> CREATOR = new Parcelable.Creator<BoundaryHierarchy>() {
		public BoundaryHierarchy createFromParcel(Parcel source) {
			return new OfflineBoundaryHierarchy(source);
		}

		public BoundaryHierarchy[] newArray(int size) {
			return new BoundaryHierarchy[size];
		}

	};

}
