package com.elbedor.android.lib.poi;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.common.helpers.GeographyHelper;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Locale;

/**
 * A WGS84 coordinate (latitude, longitude in degrees).
 */
public class GeoPoint implements Parcelable {

    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPoint(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public GeoPoint(LatLng latLng) {
        this(latLng.getLatitude(), latLng.getLongitude());
    }

    protected GeoPoint(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * @return the distance in meters between this point and the given one
     */
    public double distanceToMeters(GeoPoint other) {
        return GeographyHelper.greatCircleDistance(this, other);
    }

    /**
     * @return a point with the latitude clamped into [-90, 90] and the longitude into [-180, 180]
     */
    public GeoPoint clamp() {
        return new GeoPoint(Math.max(-90d, Math.min(90d, latitude)), Math.max(-180d, Math.min(180d, longitude)));
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoPoint)) return false;
        GeoPoint other = (GeoPoint) o;
        return Double.compare(other.latitude, latitude) == 0 && Double.compare(other.longitude, longitude) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "GeoPoint(%f, %f)", latitude, longitude);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GeoPoint> CREATOR = new Parcelable.Creator<GeoPoint>() {
        @Override
        public GeoPoint createFromParcel(Parcel in) {
            return new GeoPoint(in);
        }

        @Override
        public GeoPoint[] newArray(int size) {
            return new GeoPoint[size];
        }
    };
}
