/*
 * Holds one record read from an offline category index. deserialize stores the version it is given
 * and reads a single string as the category id, which getCategoryId then returns.
 */
package com.elbedor.android.lib.poi.entities.offlinealgolia;

import com.algolia.search.AbstractIndexable;
import com.algolia.search.Deserializer;
import com.algolia.search.Indexable;
import com.algolia.search.Serializer;

import java.io.IOException;
import java.util.List;

/**
 * Entry of an offline algolia category index, holding a category id.
 */
public class CategoryIndexable extends AbstractIndexable {
    /**
     * Set from the version passed to deserialize and returned by classVersion, so it stays 0 until
     * a record has been read.
     */
    private int classVersion;
    private String categoryId;


    @Override
    public void serialize(Serializer serializer) throws IOException {

    }

    @Override
    public void deserialize(Deserializer deserializer, int classVersion) throws IOException {
        this.classVersion = classVersion;
        // The category id is the only value read from the stream for each record.
        categoryId = deserializer.readString();
    }

    @Override
    public int classVersion() {
        return classVersion;
    }

    @Override
    public int compare(Indexable indexable) {
        // Every pair of category records compares as equal, so no ordering is imposed.
        return 0;
    }

    public String getCategoryId() {
        return categoryId;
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
}
