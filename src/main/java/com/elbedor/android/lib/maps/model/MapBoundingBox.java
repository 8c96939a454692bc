/*
 * A bounding box tied to one map by its map id and stored as its own row through Persistable,
 * under the bounding-boxes URIs of DownloadedMapsContract. The row id stays null until setId or
 * setItemContentUri assigns one, and until then getItemContentUri and getId return null.
 * toContentValues writes the map id and the four coordinates but no row id.
 */
package com.elbedor.android.lib.maps.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.maps.DownloadedMapsContract;

public class MapBoundingBox extends BoundingBox {

    private int mapId;
    private Integer id;

    /**
     * Reads fixed columns: 0 map id, 1 min latitude, 2 min longitude, 3 max latitude, 4 max
     * longitude. It passes -1 for every index handed to the superclass and leaves the row id null.
     */
    public MapBoundingBox(Cursor cursor) {
        super(cursor, -1, -1, -1, -1);
        mapId = cursor.getInt(0);
        setMinLat(cursor.getDouble(1));
        setMinLng(cursor.getDouble(2));
        setMaxLat(cursor.getDouble(3));
        setMaxLng(cursor.getDouble(4));
    }

    /**
     * A negative index means the column is absent from the query, and that field keeps its
     * default: a null row id, a map id of 0, or whatever coordinate the superclass left.
     */
    MapBoundingBox(Cursor cursor, int idIndex, int mapIdIndex, int minLatIndex, int minLngIndex, int maxLatIndex, int maxLngIndex, int nameIndex, int countryIndex) {
        super(cursor, idIndex, nameIndex, countryIndex, -1);
        if (idIndex >= 0) id = cursor.getInt(idIndex);
        if (mapIdIndex >= 0) mapId = cursor.getInt(mapIdIndex);
        if (minLatIndex >= 0) setMinLat(cursor.getDouble(minLatIndex));
        if (minLngIndex >= 0) setMinLng(cursor.getDouble(minLngIndex));
        if (maxLatIndex >= 0) setMaxLat(cursor.getDouble(maxLatIndex));
        if (maxLngIndex >= 0) setMaxLng(cursor.getDouble(maxLngIndex));
    }

    /**
     * The id parameter is stored as the map id, not the row id, which stays null.
     */
    public MapBoundingBox(int id, double minLat, double minLng, double maxLat, double maxLng) {
        super(minLat, minLng, maxLat, maxLng);
        this.mapId = id;
    }

    public MapBoundingBox(int id, BoundingBox boundingBox) {
        super(boundingBox);
        this.mapId = id;
    }

    public MapBoundingBox(int mapId, LatLngBounds latLngBounds) {
        super(latLngBounds);
        this.mapId = mapId;
    }

    public int getMapId() {
        return mapId;
    }

    /**
     * Takes the row id from the URI; a null URI leaves it unchanged.
     */
    @Override
    protected void setItemContentUri(Uri uri) {
        if (uri != null) id = DownloadedMapsContract.BoundingBoxes.getId(uri);
    }

    @Override
    public Uri getItemContentUri() {
        if (id != null) {
            return DownloadedMapsContract.BoundingBoxes.buildUri(id);
        } else {
            return null;
        }
    }


    @Override
    public Uri getContentUri() {
        return sgetContentUri();
    }

    static Uri sgetContentUri() {
        return DownloadedMapsContract.BoundingBoxes.getContentUri();
    }

    @Override
    protected ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("mapId", mapId);
        values.put("minLat", getMinLat());
        values.put("minLng", getMinLng());
        values.put("maxLat", getMaxLat());
        values.put("maxLng", getMaxLng());
        return values;
    }

    @Override
    protected Persistable.DeletionMode getDeletionMode() {
        return Persistable.DeletionMode.NOT;
    }

    @Override
    public Long getId() {
        return id != null ? Long.valueOf(id) : null;
    }

    /**
     * Truncates to int in the same way as Map.setId.
     */
    @Override
    protected void setId(long id) {
        this.id = (int) id;
    }

    @Override
    protected boolean shouldCache() {
        return false;
    }

    /**
     * Equal only when the superclass check, the map id and the row id all match. Two unsaved boxes
     * of the same map with equal superclass fields compare equal, because both row ids are null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MapBoundingBox)) return false;
        if (!super.equals(o)) return false;

        MapBoundingBox that = (MapBoundingBox) o;

        if (mapId != that.mapId) return false;
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + mapId;
        return result;
    }

    @Override
    public String toString() {
        return "MapBoundingBox{" +
                "id=" + id +
                ", mapId=" + mapId +
                "} " + super.toString();
    }
}
