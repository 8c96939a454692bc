/*
 * Keeps an ordered list of boundaries and builds a short display text from their localized names,
 * taking at most two from the end of the list. After construction the list is never null, because
 * a null argument becomes an immutable empty list. Parceling writes the list size and then each
 * boundary, and the private Parcel constructor reads the same count back in the same order.
 */
package com.elbedor.android.lib.poi.online;

import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.poi.BoundaryHierarchy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OnlineBoundaryHierarchy implements BoundaryHierarchy {

    private List<OnlineBoundary> boundaries = null;

    /**
     * Keeps the caller's list itself, so changes made later through that reference show up here.
     */
    public OnlineBoundaryHierarchy(List<OnlineBoundary> boundaries){
        if (boundaries != null){
            this.boundaries = boundaries;
        } else {
            this.boundaries = Collections.emptyList();
        }
    }

    public OnlineBoundaryHierarchy(OnlineBoundary ... boundaries){
        if (boundaries != null){
            this.boundaries = new ArrayList<>(boundaries.length);
            this.boundaries.addAll(Arrays.asList(boundaries));
        } else {
            this.boundaries = Collections.emptyList();
        }
    }

    private OnlineBoundaryHierarchy(Parcel parcel){
        final int boundariesListSize = parcel.readInt();
        this.boundaries = new ArrayList<>(boundariesListSize);
        for (int i = 0; i < boundariesListSize; i++){
            // The cast assumes every element written was an OnlineBoundary.
            this.boundaries.add((OnlineBoundary) ParcelHelper.readParcelableFromParcel(parcel, OnlineBoundary.class.getClassLoader()));
        }
    }

    public static final Parcelable.Creator<BoundaryHierarchy> CREATOR = new Parcelable.Creator<BoundaryHierarchy>() {
        public BoundaryHierarchy createFromParcel(Parcel in) {
            return new OnlineBoundaryHierarchy(in);
        }

        public BoundaryHierarchy[] newArray(int size) {
            return new BoundaryHierarchy[size];
        }
    };

    /**
     * Returns null instead of throwing for an empty list or an index outside 0..size-1; for
     * example, index 3 on a two-item list gives null.
     */
    public OnlineBoundary getBoundaryAt(int index) {
        return (boundaries != null && !boundaries.isEmpty() && index >= 0 && index < boundaries.size())? boundaries.get(index) : null;
    }

    // joins up to two non-empty names, starting from the end of the list
    public String getBoundaryDescription(){
        final StringBuilder sb = new StringBuilder("");
        int added = 0;
        // Walks backward and stops after two names have been added; null boundaries and null or
        // empty names are skipped and not counted. Example: names [Europe, "", Spain, Madrid] give
        // "Madrid, Spain", and an empty list gives "".
        for (int i = boundaries.size() - 1; i >= 0 && added < 2;i--){
            final OnlineBoundary b = boundaries.get(i);
            final String localizedName = b != null ? b.getLocalizedName() : null;

            if (localizedName != null && localizedName.length() != 0) {
                // The separator goes before every added name except the first.
                if (added > 0)
                    sb.append(", ");
                sb.append(localizedName);
                added++;
            }
        }
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i){
        // The count goes first so the reader knows how many elements follow.
        parcel.writeInt(boundaries.size());
        for (OnlineBoundary b: boundaries) {
            ParcelHelper.writeParcelableToParcel(parcel, b, i);
        }
    }

}
