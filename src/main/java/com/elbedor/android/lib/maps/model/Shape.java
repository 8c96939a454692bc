/*
 * Holds a map's outline as a binary blob keyed by an id, and tests points and boxes against it for
 * containment and box intersection. The blob is copied once into a direct ByteBuffer. The
 * MultiPolygon is parsed from that buffer on first use and kept for later calls.
 */
package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.wkb.MultiPolygon;

import java.nio.ByteBuffer;

public class Shape {

    private int id;
    private ByteBuffer byteBuffer;
    private MultiPolygon multiPolygon;

    public Shape(Cursor cursor) {
        id = cursor.getInt(0);
        setShape(cursor.getBlob(1));
    }

    public Shape(int id, byte[] shape) {
        this.id = id;
        setShape(shape);
    }

    public int getId() {
        return id;
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    public MultiPolygon getMultiPolygon() {
        if (multiPolygon == null) {
            if (byteBuffer != null) {
                multiPolygon = new MultiPolygon(byteBuffer);
            }
        }
        return multiPolygon;
    }

    public boolean covers(GeoPoint gp) {
        MultiPolygon mpy = getMultiPolygon();
        return mpy.coversPoint(gp.getLatitude(), gp.getLongitude());
    }

    public boolean covers(BoundingBox bb) {
        MultiPolygon mpy = getMultiPolygon();
        return mpy.coversBox(bb.getMinLat(), bb.getMinLng(), bb.getMaxLat(), bb.getMaxLng());
    }

    public boolean intersects(BoundingBox bb) {
        MultiPolygon mpy = getMultiPolygon();
        return mpy.intersectsBox(bb.getMinLat(), bb.getMinLng(), bb.getMaxLat(), bb.getMaxLng());
    }

    /**
     * Null or empty data leaves byteBuffer null, and getMultiPolygon then returns null. flip sets
     * the limit to the data length and the position back to 0, so reading starts at the first
     * byte.
     */
    private void setShape(byte[] shapeData) {
        if (shapeData != null && shapeData.length > 0) {
            byteBuffer = ByteBuffer.allocateDirect(shapeData.length);
            byteBuffer.put(shapeData);
            byteBuffer.flip();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Shape shape = (Shape) o;

        if (id != shape.id) return false;
        // ByteBuffer.equals compares the remaining bytes, so shapes with the same id and the same
        // content are equal.
        return byteBuffer != null ? byteBuffer.equals(shape.byteBuffer) : shape.byteBuffer == null;
    }

    /**
     * Hashes only the id, which is consistent with equals because equal shapes always share an id.
     */
    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "Shape{" +
                "id=" + id +
                '}';
    }
}
