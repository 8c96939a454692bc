// Stand-in for the native offline search engine of the Algolia offline SDK (com.algolia.internal), which is not served here: plain Java, no native library.
package com.algolia.internal;

import com.algolia.search.Serializer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * Stand-in for the native Algolia offline search engine (com.algolia.internal of the Algolia offline SDK), in plain Java:
 * writes index files in the stand-in's own format, which CompiledIndexInterpreter reads. All numbers big-endian:
 *
 *   int MAGIC ('A','L','I','X'), int FORMAT_VERSION (1)
 *   int binaryVersion   (string framing of the records: from 4 on, uvarint(len + 1) with 0 = null)
 *   int classVersion    (handed to Indexable.deserialize)
 *   int nbEntries
 *   per entry, in ranking order (earlier entries rank first when all else is equal):
 *     str  uid
 *     int  nbTexts, then nbTexts x str   the indexed texts (attributes, most important first)
 *     int  nbTags,  then nbTags  x str   the tags
 *     byte hasPosition, then (if 1) double latitude, double longitude
 *     int  recordLength, then the record bytes (as written by a Serializer, read back by a Deserializer)
 *   where str = int byteLength (-1 = null) followed by the UTF-8 bytes.
 */
public class CompiledIndexWriter {
    public static final int MAGIC = 0x414C4958;
    public static final int FORMAT_VERSION = 1;
    /** the binary version of the records this writer produces */
    public static final int BINARY_VERSION = 6;

    private static class Entry {
        String uid;
        List<String> texts;
        List<String> tags;
        Double latitude;
        Double longitude;
        byte[] record;
    }

    private final int classVersion;
    private final List<Entry> entries = new ArrayList<>();

    /**
     * @param classVersion the version of the records' class, handed to Indexable.deserialize
     */
    public CompiledIndexWriter(int classVersion) {
        this.classVersion = classVersion;
    }

    /** Adds an entry whose record was written with a Serializer(BINARY_VERSION). */
    public CompiledIndexWriter addEntry(String uid, List<String> textsToIndex, List<String> tags, Double latitude, Double longitude, Serializer record) {
        return addEntry(uid, textsToIndex, tags, latitude, longitude, record == null ? null : record.getResult());
    }

    /**
     * Adds an entry.
     * @param latitude null (with longitude null) for an entry without position
     */
    public CompiledIndexWriter addEntry(String uid, List<String> textsToIndex, List<String> tags, Double latitude, Double longitude, byte[] record) {
        Entry e = new Entry();
        e.uid = uid;
        e.texts = textsToIndex == null ? Collections.<String>emptyList() : new ArrayList<>(textsToIndex);
        e.tags = tags == null ? Collections.<String>emptyList() : new ArrayList<>(tags);
        e.latitude = latitude != null && longitude != null ? latitude : null;
        e.longitude = latitude != null && longitude != null ? longitude : null;
        e.record = record == null ? new byte[0] : record;
        entries.add(e);
        return this;
    }

    public void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(MAGIC);
        out.writeInt(FORMAT_VERSION);
        out.writeInt(BINARY_VERSION);
        out.writeInt(classVersion);
        out.writeInt(entries.size());
        for (Entry e : entries) {
            writeString(out, e.uid);
            out.writeInt(e.texts.size());
            for (String t : e.texts) {
                writeString(out, t);
            }
            out.writeInt(e.tags.size());
            for (String t : e.tags) {
                writeString(out, t);
            }
            if (e.latitude != null) {
                out.writeByte(1);
                out.writeDouble(e.latitude);
                out.writeDouble(e.longitude);
            } else {
                out.writeByte(0);
            }
            out.writeInt(e.record.length);
            out.write(e.record);
        }
        out.flush();
    }

    public void writeToFile(String fileName) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName))) {
            writeTo(out);
        }
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return out.toByteArray();
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            out.writeInt(-1);
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }
}
