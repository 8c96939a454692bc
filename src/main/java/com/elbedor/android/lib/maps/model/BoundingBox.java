package com.elbedor.android.lib.maps.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.poi.GeoPoint;

/**
 * A lat/lng box (min/max latitude and longitude in degrees). A plain box is never persisted; the persisted
 * subclass {@link MapBoundingBox} gives the Persistable members their meaning.
 */
public class BoundingBox extends Persistable implements Parcelable, Comparable<BoundingBox> {

    // mean earth radius in metres; areas are measured on a sphere with the Lambert cylindrical equal-area
    // projection, the same unit as com.elbedor.android.lib.wkb.Box.area()
    private static final double EARTH_RADIUS = 6371008.8d;

    private double minLat;
    private double minLng;
    private double maxLat;
    private double maxLng;

    public BoundingBox(double minLat, double minLng, double maxLat, double maxLng) {
        super((Cursor) null, NO_IDX, NO_IDX, NO_IDX, NO_IDX);
        this.minLat = minLat;
        this.minLng = minLng;
        this.maxLat = maxLat;
        this.maxLng = maxLng;
    }

    /**
     * The box spanned by two corners given in any order.
     */
    public BoundingBox(GeoPoint a, GeoPoint b) {
        this(Math.min(a.getLatitude(), b.getLatitude()), Math.min(a.getLongitude(), b.getLongitude()),
                Math.max(a.getLatitude(), b.getLatitude()), Math.max(a.getLongitude(), b.getLongitude()));
    }

    public BoundingBox(LatLngBounds latLngBounds) {
        this(latLngBounds.getLatSouth(), latLngBounds.getLonWest(), latLngBounds.getLatNorth(), latLngBounds.getLonEast());
    }

    public BoundingBox(BoundingBox other) {
        this(other.minLat, other.minLng, other.maxLat, other.maxLng);
    }

    protected BoundingBox(Cursor cursor, int idIdx, int createdOnIdx, int modifiedOnIdx, int deletedIdx) {
        super(cursor, idIdx, createdOnIdx, modifiedOnIdx, deletedIdx);
    }

    protected BoundingBox(Parcel in) {
        super(in);
        minLat = in.readDouble();
        minLng = in.readDouble();
        maxLat = in.readDouble();
        maxLng = in.readDouble();
    }

    public static final Creator<BoundingBox> CREATOR = new Creator<BoundingBox>() {
        @Override
        public BoundingBox createFromParcel(Parcel in) {
            return new BoundingBox(in);
        }

        @Override
        public BoundingBox[] newArray(int size) {
            return new BoundingBox[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest);
        dest.writeDouble(minLat);
        dest.writeDouble(minLng);
        dest.writeDouble(maxLat);
        dest.writeDouble(maxLng);
    }

    public double getMinLat() {
        return minLat;
    }

    public double getMinLng() {
        return minLng;
    }

    public double getMaxLat() {
        return maxLat;
    }

    public double getMaxLng() {
        return maxLng;
    }

    protected void setMinLat(double minLat) {
        this.minLat = minLat;
    }

    protected void setMinLng(double minLng) {
        this.minLng = minLng;
    }

    protected void setMaxLat(double maxLat) {
        this.maxLat = maxLat;
    }

    protected void setMaxLng(double maxLng) {
        this.maxLng = maxLng;
    }

    /** South-west corner. */
    public GeoPoint getSW() {
        return new GeoPoint(minLat, minLng);
    }

    /** North-east corner. */
    public GeoPoint getNE() {
        return new GeoPoint(maxLat, maxLng);
    }

    public GeoPoint getCenter() {
        return new GeoPoint((minLat + maxLat) / 2.0d, (minLng + maxLng) / 2.0d);
    }

    public LatLngBounds getLatLngBounds() {
        return LatLngBounds.from(maxLat, maxLng, minLat, minLng);
    }

    public boolean covers(GeoPoint gp) {
        return gp.getLatitude() >= minLat && gp.getLatitude() <= maxLat
                && gp.getLongitude() >= minLng && gp.getLongitude() <= maxLng;
    }

    /**
     * @return true if the given box lies completely inside this box
     */
    public boolean covers(BoundingBox bb) {
        return bb.minLat >= minLat && bb.maxLat <= maxLat && bb.minLng >= minLng && bb.maxLng <= maxLng;
    }

    public boolean intersects(BoundingBox bb) {
        return minLat <= bb.maxLat && bb.minLat <= maxLat && minLng <= bb.maxLng && bb.minLng <= maxLng;
    }

    /**
     * @return the area of this box on the earth in square metres
     */
    public double area() {
        if (maxLat < minLat || maxLng < minLng) {
            return 0.0d;
        }
        double width = EARTH_RADIUS * Math.toRadians(maxLng - minLng);
        double height = EARTH_RADIUS * (Math.sin(Math.toRadians(maxLat)) - Math.sin(Math.toRadians(minLat)));
        return width * height;
    }

    /**
     * Scales the extent of this box about its center by the given factor (0.5 halves the width and height).
     */
    public void scale(double factor) {
        double centerLat = (minLat + maxLat) / 2.0d;
        double centerLng = (minLng + maxLng) / 2.0d;
        double halfHeight = (maxLat - minLat) / 2.0d * factor;
        double halfWidth = (maxLng - minLng) / 2.0d * factor;
        minLat = centerLat - halfHeight;
        maxLat = centerLat + halfHeight;
        minLng = centerLng - halfWidth;
        maxLng = centerLng + halfWidth;
    }

    @Override
    public int compareTo(BoundingBox other) {
        int c = Double.compare(minLat, other.minLat);
        if (c == 0) c = Double.compare(minLng, other.minLng);
        if (c == 0) c = Double.compare(maxLat, other.maxLat);
        if (c == 0) c = Double.compare(maxLng, other.maxLng);
        return c;
    }

    // a plain box is not persisted

    @Override
    public Uri getContentUri() {
        return null;
    }

    @Override
    public Long getId() {
        return null;
    }

    @Override
    protected void setId(long id) {
    }

    @Override
    public Uri getItemContentUri() {
        return null;
    }

    @Override
    protected void setItemContentUri(Uri itemContentUri) {
    }

    @Override
    protected ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("minLat", minLat);
        values.put("minLng", minLng);
        values.put("maxLat", maxLat);
        values.put("maxLng", maxLng);
        return values;
    }

    @Override
    protected DeletionMode getDeletionMode() {
        return DeletionMode.NOT;
    }

    @Override
    protected boolean shouldCache() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BoundingBox that = (BoundingBox) o;

        if (Double.compare(that.minLat, minLat) != 0) return false;
        if (Double.compare(that.minLng, minLng) != 0) return false;
        if (Double.compare(that.maxLat, maxLat) != 0) return false;
        return Double.compare(that.maxLng, maxLng) == 0;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(minLat);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(minLng);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(maxLat);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(maxLng);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "BoundingBox{" +
                "minLat=" + minLat +
                ", minLng=" + minLng +
                ", maxLat=" + maxLat +
                ", maxLng=" + maxLng +
                '}';
    }
}
