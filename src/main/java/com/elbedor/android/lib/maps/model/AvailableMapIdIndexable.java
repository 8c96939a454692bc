/*
 * Carries only a map id read back from an Algolia index, so search hits can be turned into map
 * ids. The other index properties return null or zero, and serializing throws.
 */
package com.elbedor.android.lib.maps.model;

import com.algolia.search.Deserializer;
import com.algolia.search.Indexable;
import com.algolia.search.Serializer;

import java.io.IOException;
import java.util.List;

public class AvailableMapIdIndexable implements Indexable {

    private int mapId;

    public int getMapId() {
        return mapId;
    }

    @Override
    public List<String> getTags() {
        return null;
    }

    @Override
    public List<String> textToIndex() {
        return null;
    }

    @Override
    public String getUID() {
        return null;
    }

    @Override
    public float getLatitude() {
        return 0;
    }

    @Override
    public float getLongitude() {
        return 0;
    }

    @Override
    public void serialize(Serializer s) throws IOException {
        throw new IOException("serialize is unimplemented!");
    }

    @Override
    public void deserialize(Deserializer s, int version) throws IOException {
        // Reads a single integer as the map id and ignores the version argument.
        mapId = s.readInteger();
    }

    @Override
    public int compare(Indexable other) {
        // Orders by map id; other must also be an AvailableMapIdIndexable, or the cast throws
        // ClassCastException.
        return Integer.valueOf(mapId).compareTo(((AvailableMapIdIndexable)other).mapId);
    }

    @Override
    public int classVersion() {
        return 1;
    }
}
