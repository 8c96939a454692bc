/*
 * Declares a parcelable type that can describe its boundary as text.
 */
package com.elbedor.android.lib.poi;

import android.os.Parcelable;

public interface BoundaryHierarchy extends Parcelable {
    String getBoundaryDescription();

}
