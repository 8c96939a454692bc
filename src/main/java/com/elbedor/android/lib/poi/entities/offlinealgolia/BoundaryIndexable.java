/*
 * Holds one record read from an offline boundary index. deserialize fills an id and twelve strings
 * from the index stream in a fixed order, and the getters expose them afterwards. compare orders
 * records by boundary id, largest first. The Indexable location, text, tag, UID and write methods
 * return null, zero or nothing, so data reaches callers only through deserialize followed by the
 * getters.
 */
package com.elbedor.android.lib.poi.entities.offlinealgolia;

import com.algolia.search.Deserializer;
import com.algolia.search.Indexable;
import com.algolia.search.Serializer;

import java.io.IOException;
import java.util.List;

/**
 * Entry of an offline algolia boundary index: a boundary id followed by one string
 * per boundary level and an additional "empty" value.
 */
public class BoundaryIndexable implements Indexable {
    /**
     * Read as an unsigned integer ahead of every string, and the only field that compare looks at.
     */
    private int boundary_id;
    /**
     * boundary_1 through boundary_11 each hold one string, read in numeric order straight after
     * the id.
     */
    private String boundary_1;
    private String boundary_2;
    private String boundary_3;
    private String boundary_4;
    private String boundary_5;
    private String boundary_6;
    private String boundary_7;
    private String boundary_8;
    private String boundary_9;
    private String boundary_10;
    private String boundary_11;
    /**
     * Read last, after boundary_11, so it is the twelfth string of the record.
     */
    private String boundary_empty;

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
    public List<String> textToIndex() {
        return null;
    }

    @Override
    public List<String> getTags() {
        return null;
    }

    @Override
    public void serialize(Serializer serializer) throws IOException {

    }

    @Override
    public void deserialize(Deserializer deserializer, int version) throws IOException {
        // Each read takes the next value from the stream, so this order must match the stored
        // layout exactly. Moving or dropping one read shifts every later field onto the wrong
        // value.
        boundary_id = deserializer.readUnsignedInteger();
        boundary_1 = deserializer.readString();
        boundary_2 = deserializer.readString();
        boundary_3 = deserializer.readString();
        boundary_4 = deserializer.readString();
        boundary_5 = deserializer.readString();
        boundary_6 = deserializer.readString();
        boundary_7 = deserializer.readString();
        boundary_8 = deserializer.readString();
        boundary_9 = deserializer.readString();
        boundary_10 = deserializer.readString();
        boundary_11 = deserializer.readString();
        boundary_empty = deserializer.readString();
    }

    @Override
    public int classVersion() {
        return 0;
    }

    @Override
    public int compare(Indexable indexable) {
        // Sorts in descending id order. With this id 7 and the other id 3 the result is -1, so 7
        // comes first, and equal ids give 0.
        if (indexable instanceof BoundaryIndexable) {
            BoundaryIndexable that = (BoundaryIndexable) indexable;
            if (boundary_id > that.boundary_id) {
                return -1;
            }
            if (boundary_id < that.boundary_id) {
                return 1;
            }
            return 0;
        }
        // Any other Indexable type compares as equal to a boundary record.
        return 0;
    }

    public int getBoundary_id() {
        return boundary_id;
    }

    public String getBoundary_1() {
        return boundary_1;
    }

    public String getBoundary_2() {
        return boundary_2;
    }

    public String getBoundary_3() {
        return boundary_3;
    }

    public String getBoundary_4() {
        return boundary_4;
    }

    public String getBoundary_5() {
        return boundary_5;
    }

    public String getBoundary_6() {
        return boundary_6;
    }

    public String getBoundary_7() {
        return boundary_7;
    }

    public String getBoundary_8() {
        return boundary_8;
    }

    public String getBoundary_9() {
        return boundary_9;
    }

    public String getBoundary_10() {
        return boundary_10;
    }

    public String getBoundary_11() {
        return boundary_11;
    }

    public String getBoundary_empty() {
        return boundary_empty;
    }
}
