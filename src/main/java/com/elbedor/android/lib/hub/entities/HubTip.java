/*
 * HubTip holds a tip with its text, language, like count, link, creation time and author details.
 * The fields are filled through Gson, since all of them are exposed, or rebuilt from a Parcel. It
 * implements Parcelable by writing every field with ParcelHelper in a fixed order, and the private
 * Parcel constructor reads them back in that same order. The creation date travels as epoch
 * milliseconds, and null values stay null.
 */
package com.elbedor.android.lib.hub.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.common.helpers.ParcelHelper;

import java.util.Date;

public class HubTip implements Parcelable {

    @Expose
    private String id;
    @Expose
    private String text;
    @Expose
    private String language;
    @Expose
    private Integer likesCount;
    @Expose
    private String url;
    @Expose
    private Date createdOn;
    @Expose
    private String userName;
    @Expose
    private String userPhotoUrl;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getLanguage() {
        return language;
    }

    public Integer getLikesCount() {
        return likesCount;
    }

    public String getUrl() {
        return url;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPhotoUrl() {
        return userPhotoUrl;
    }

    /**
     * Private, so instances come only from reflection-based deserialization or from CREATOR.
     */
    private HubTip() {
    }

    /**
     * The reads must follow the write order in writeToParcel exactly. Swapping two calls would
     * shift every later field. Nullable helpers let missing likesCount and createdOn come back as
     * null.
     */
    private HubTip(Parcel source) {
        id = ParcelHelper.readStringFromParcel(source);
        text = ParcelHelper.readStringFromParcel(source);
        language = ParcelHelper.readStringFromParcel(source);
        likesCount = ParcelHelper.readIntFromParcel(source);
        url = ParcelHelper.readStringFromParcel(source);
        Long createdOnLong = ParcelHelper.readLongFromParcel(source);
        createdOn = createdOnLong != null ? new Date(createdOnLong) : null;
        userName = ParcelHelper.readStringFromParcel(source);
        userPhotoUrl = ParcelHelper.readStringFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelHelper.writeStringToParcel(dest, id);
        ParcelHelper.writeStringToParcel(dest, text);
        ParcelHelper.writeStringToParcel(dest, language);
        ParcelHelper.writeIntToParcel(dest, likesCount);
        ParcelHelper.writeStringToParcel(dest, url);
        // The Date is flattened to its millisecond value, and a null date is written as a null
        // Long so the reader can restore null.
        ParcelHelper.writeLongToParcel(dest, createdOn != null ? createdOn.getTime() : null);
        ParcelHelper.writeStringToParcel(dest, userName);
        ParcelHelper.writeStringToParcel(dest, userPhotoUrl);
    }

    /**
     * Android uses this to rebuild tips from a Parcel. newArray only allocates an empty array of
     * the requested size.
     */
    public static final Parcelable.Creator<HubTip> CREATOR = new Parcelable.Creator<HubTip>() {
        @Override
        public HubTip createFromParcel(Parcel source) {
            return new HubTip(source);
        }

        @Override
        public HubTip[] newArray(int size) {
            return new HubTip[size];
        }
    };
}
