/*
 * Carries one recommendation: its id, the author's hub id, name and picture value, a date as a
 * long, a message and a float rating. All fields are set at construction and only read afterwards.
 * It crosses process or component boundaries as a Parcel: writeToParcel writes the fields in a
 * fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order.
 */
package com.elbedor.android.lib.poi;

import android.os.Parcel;
import android.os.Parcelable;

public class Recommendation implements Parcelable {

    private long recommendation_id;
    private long author_hub_id;
    private String author_name;
    private int author_picture;
    private long date;
    private String message;
    private float rating;


    /**
     * date arrives as a boxed Long and is unboxed into a long, so passing null throws a
     * NullPointerException.
     */
    public Recommendation(long recommendation_id, long author_hub_id, String author_name, int author_picture, Long date, String message, float rating) {
        this.recommendation_id = recommendation_id;
        this.author_hub_id = author_hub_id;
        this.author_name = author_name;
        this.author_picture = author_picture;
        this.date = date;
        this.message = message;
        this.rating = rating;
    }

    public long getRecommendation_id() {
        return recommendation_id;
    }

    public long getAuthor_hub_id() {
        return author_hub_id;
    }

    public String getAuthor_name() {
        return author_name;
    }

    public int getAuthor_picture() {
        return author_picture;
    }

    public long getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public float getRating() {
        return rating;
    }

    /**
     * Reads must match writeToParcel exactly: long, long, string, int, long, string, float;
     * changing the order or adding a field on one side only shifts every later read.
     */
    protected Recommendation(Parcel in) {
        recommendation_id = in.readLong();
        author_hub_id = in.readLong();
        author_name = in.readString();
        author_picture = in.readInt();
        date = in.readLong();
        message = in.readString();
        rating = in.readFloat();
    }

    /**
     * The Parcelable framework looks up this static field to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<Recommendation> CREATOR = new Parcelable.Creator<Recommendation>() {
        @Override
        public Recommendation createFromParcel(Parcel in) {
            return new Recommendation(in);
        }

        @Override
        public Recommendation[] newArray(int size) {
            return new Recommendation[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(recommendation_id);
        dest.writeLong(author_hub_id);
        dest.writeString(author_name);
        dest.writeInt(author_picture);
        dest.writeLong(date);
        dest.writeString(message);
        dest.writeFloat(rating);
    }
}
