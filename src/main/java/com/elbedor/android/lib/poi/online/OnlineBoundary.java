/*
 * Holds one boundary's id, a default name and five optional translated names, built from a
 * database cursor row, from a Parcel, or from just an id and name. getLocalizedName picks the
 * translation for the current UI language. It falls back to the default name when that translation
 * is null and caches the result for later calls. writeToParcel and the private Parcel constructor
 * must use the same field order. The cached localized name is not written, so it is worked out
 * again after the object crosses a Parcel.
 */
package com.elbedor.android.lib.poi.online;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.ParcelHelper;

public class OnlineBoundary implements Parcelable {

    @Expose private int    boundary_id;
    @Expose private String name;
    @Expose private String name_en;
    @Expose private String name_de;
    @Expose private String name_fr;
    @Expose private String name_es;
    @Expose private String name_it;


    /**
     * Filled lazily by getLocalizedName; null means it has not been worked out yet.
     */
    private String localizedName = null;


    /**
     * Translations stay null, so getLocalizedName returns the default name for every language.
     */
    public OnlineBoundary(int boundaryId, String name) {
        this.boundary_id = boundaryId;
        this.name = name;
    }

    /**
     * Reads columns by position: the query must select id, name, then the English, German, French,
     * Spanish and Italian names in that order, and the cursor must already be on a row.
     */
    public OnlineBoundary(Cursor cursor) {
        this.boundary_id = cursor.getInt(0);
        this.name = cursor.getString(1);
        this.name_en = cursor.getString(2);
        this.name_de = cursor.getString(3);
        this.name_fr = cursor.getString(4);
        this.name_es = cursor.getString(5);
        this.name_it = cursor.getString(6);
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, name, then en, de, fr, es, it.
     */
    private OnlineBoundary(Parcel parcel) {
        this.boundary_id = parcel.readInt();
        this.name = ParcelHelper.readStringFromParcel(parcel);

        this.name_en = ParcelHelper.readStringFromParcel(parcel);
        this.name_de = ParcelHelper.readStringFromParcel(parcel);
        this.name_fr = ParcelHelper.readStringFromParcel(parcel);
        this.name_es = ParcelHelper.readStringFromParcel(parcel);
        this.name_it = ParcelHelper.readStringFromParcel(parcel);
    }

    public static final Parcelable.Creator<OnlineBoundary> CREATOR = new Parcelable.Creator<OnlineBoundary>() {
        public OnlineBoundary createFromParcel(Parcel in) {
            return new OnlineBoundary(in);
        }

        public OnlineBoundary[] newArray(int size) {
            return new OnlineBoundary[size];
        }
    };

    public int getBoundary_id() {
        return boundary_id;
    }

    public String getName() {
        return name;
    }

    public String getName_en() {
        return name_en;
    }

    public String getName_de() {
        return name_de;
    }

    public String getName_fr() {
        return name_fr;
    }

    public String getName_es() {
        return name_es;
    }

    public String getName_it() {
        return name_it;
    }

    /**
     * Example: with UI language "de" and name_de null, localizedNameAux stays null and the default
     * name is cached and returned. A language outside the five cases also falls back. Once cached,
     * this instance no longer follows changes to the UI language.
     */
    public String getLocalizedName() {
        if (localizedName == null) {
            String uiLang = DeviceHelper.getCurrentUILanguageConstant().getUiLang();
            String localizedNameAux = null;
            switch (uiLang) {
                case "en": {
                    localizedNameAux = name_en;
                    break;
                }
                case "de": {
                    localizedNameAux = name_de;
                    break;
                }
                case "fr": {
                    localizedNameAux = name_fr;
                    break;
                }
                case "es": {
                    localizedNameAux = name_es;
                    break;
                }
                case "it": {
                    localizedNameAux = name_it;
                    break;
                }
            }
            // fall back to the default name when no translation exists
            if (localizedNameAux != null)
                localizedName = localizedNameAux;
            else
                localizedName = name;
        }
        return localizedName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor; localizedName is not written.
     */
    public void writeToParcel(Parcel parcel, int i){
        parcel.writeInt(this.boundary_id);
        ParcelHelper.writeStringToParcel(parcel,this.name);

        ParcelHelper.writeStringToParcel(parcel,this.name_en);
        ParcelHelper.writeStringToParcel(parcel,this.name_de);
        ParcelHelper.writeStringToParcel(parcel,this.name_fr);
        ParcelHelper.writeStringToParcel(parcel,this.name_es);
        ParcelHelper.writeStringToParcel(parcel,this.name_it);
    }

}
