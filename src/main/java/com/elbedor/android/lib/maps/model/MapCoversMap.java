/*
 * Holds one pair read from a cursor, with column 0 as the covered map id and column 1 as the
 * covering map id. Equality and hashing depend on order, so the pair (1,2) hashes to 33 and
 * differs from (2,1), which hashes to 63.
 */
package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

public class MapCoversMap {

    private int coveredMapId;
    private int coveringMapId;

    public MapCoversMap(Cursor cursor) {
        coveredMapId = cursor.getInt(0);
        coveringMapId = cursor.getInt(1);
    }

    public int getCoveredMapId() {
        return coveredMapId;
    }

    public int getCoveringMapId() {
        return coveringMapId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MapCoversMap that = (MapCoversMap) o;

        if (coveredMapId != that.coveredMapId) return false;
        return coveringMapId == that.coveringMapId;
    }

    @Override
    public int hashCode() {
        int result = coveredMapId;
        result = 31 * result + coveringMapId;
        return result;
    }

    @Override
    public String toString() {
        return "MapCoversMap{" +
                "coveredMapId=" + coveredMapId +
                ", coveringMapId=" + coveringMapId +
                '}';
    }
}
