/*
 * Decodes a binary index record by moving a cursor forward through a byte-array region that has an
 * absolute start and an absolute end. Integers, lengths and string characters are read with
 * IntegerEncoderDecoder's variable-length decoding into one reused result object. Floats, doubles
 * and coordinates are fixed-width reads through EncoderHelper. Nested blobs can be copied out,
 * skipped, or opened as child readers over the same array. seek, reset and duplicates let callers
 * go back to positions relative to the region start. The binary version given at construction
 * decides whether string lengths reserve zero for null, while blob lengths always do.
 */
package com.algolia.search;

import com.algolia.internal.EncoderHelper;
import com.algolia.internal.IntegerDecoderResult;
import com.algolia.internal.IntegerEncoderDecoder;
import com.algolia.internal.InternalLatLng;

import java.io.IOException;

/**
* Reads encoded values sequentially from a region of a byte buffer.
*/
public class Deserializer {
	
    /**
     * Plain mutable coordinate pair returned by readLatitudeLongitude, filled from the internal
     * decoder's result.
     */
    public static class LatitudeLongitude {
        public double latitude;
        public double longitude;
        
        public LatitudeLongitude(double lat, double lon) {
            this.latitude = lat;
            this.longitude = lon;
        }
    }
    
    private byte[] buffer;
    /**
     * Absolute index where the region starts; getPosition, seek, reset and size all measure from
     * here.
     */
    private int offset;
    /**
     * Absolute cursor into buffer, moved forward by every read and skip.
     */
    private int position;
    /**
     * Absolute exclusive end of the region, not its size: the constructor stores offset plus
     * length.
     */
    private int length;
    /**
     * Scratch result that every variable-length decode overwrites, so its fields must be read
     * right after each call.
     */
    private IntegerDecoderResult decoderRes;
    private int indexBinaryVersion;
    

    public final byte readByte() throws IOException {
        if (position >= length) {
            throw new IOException("End of buffer reached when decoding a byte");
        }
        return buffer[position++];
    }

    public final char readChar() throws IOException {
        // Only the low 16 bits of the decoded value survive the cast.
        return (char)readUnsignedInteger();
    }

    public final int readInteger() throws IOException {
        // A sign byte of 1 negates the unsigned value that follows, and any other byte leaves it
        // positive; sign 1 then 5 yields -5.
        byte sign = readByte();
        int res = readUnsignedInteger();
        return sign == 1 ? -res : res;
    }

    public final int readUnsignedInteger() throws IOException {
        IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
        position += decoderRes.nbBytes;
        return decoderRes.ivalue;
    }

    public final long readLong() throws IOException {
        byte sign = readByte();
        long res = readUnsignedLong();
        return sign == 1 ? -res : res;
    }

    public final long readUnsignedLong() throws IOException {
        IntegerEncoderDecoder.decode64(buffer, position, decoderRes);
        position += decoderRes.nbBytes;
        return decoderRes.lvalue;
    }

    public final String readString() throws IOException {
        IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
        position += decoderRes.nbBytes;
        int nb = decoderRes.ivalue;
        // From binary version 4 the count is stored plus one so that zero can mean null: 0 gives
        // null, 1 gives the empty string and 4 gives three characters. Older versions read the
        // count as it is.
        if (indexBinaryVersion >= 4) {
            if (nb == 0) { return null; }
            nb--;
        }
        StringBuilder sb = new StringBuilder();
        // Each character is its own variable-length integer, so the string's byte size is not
        // known in advance.
        for (int i = 0; i < nb; i++) {
            IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
            sb.append((char)decoderRes.ivalue);
            position += decoderRes.nbBytes;
        }
        return sb.toString();
    }

    public final byte[] readBuffer() throws IOException {
        IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
        position += decoderRes.nbBytes;
        int b = decoderRes.ivalue;
    	// Blob lengths are always stored plus one, whatever the version: a prefix of 0 means null
    	// and 6 means five bytes.
    	if (b == 0) { return null; }
        b--;
        if (position + b > length) {
            throw new IOException("unable to fetch buffer of size: "
                    + b
                    + " from buffer at position "
                    + position);
        }
        // The bytes are copied, so the returned array does not share storage with buffer.
        int initPosition = position;
        position += b;
        byte[] buf = new byte[b];
        for (int i = 0; i < b; i++) {
            buf[i] = buffer[initPosition + i];
        }
        return buf;
    }

    public final float readFloat() throws IOException {
        if (position + 4 > length) {
            throw new IOException("unable to fetch float from buffer at position " + position);
        }
        float v = EncoderHelper.readFloat(buffer, position);
        position += 4;
        return v;
    }

    public final double readDouble() throws IOException {
        if (position + 8 > length) {
            throw new IOException("unable to fetch double from buffer at position " + position);
        }
        double v = EncoderHelper.readDouble(buffer, position);
        position += 8;
        return v;
    }
    
    public final LatitudeLongitude readLatitudeLongitude() throws IOException {
        InternalLatLng latlng = EncoderHelper.readLatitudeLongitude(buffer, position);
        LatitudeLongitude res = new LatitudeLongitude(latlng.latitude, latlng.longitude);
        // Coordinates take a fixed seven bytes.
        position += 7;
        return res;
    }
    
    /**
     * Reads a fixed-width little-endian integer whose bytes are stored shifted by 128: bytes -127
     * and -126 become 1 and 2, which gives 1 + 2*256 = 513.
     */
    final int readUnsignedIntegerFull(int nbBytes) throws IOException {
        int res = 0;
        int power = 1;
        for (int i = 0; i < nbBytes; i++) {
            if (position >= length) {
                throw new IOException("End of buffer reached when decoding a " + nbBytes + "-bytes integer");
            }
            int b = (int)buffer[position++] + 128;
            res += b * power;
            power *= 256;
        }
        return res;
    }
    
    /**
     * Byte count of the whole region, whatever the cursor position.
     */
    final int size() {
        return length - offset;
    }
    
    final void skipString() throws IOException {
        IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
        position += decoderRes.nbBytes;
        int nb = decoderRes.ivalue;
        // Follows readString's prefix rule; a zero prefix under version 4 or later skips nothing.
        if (indexBinaryVersion >= 4 && nb > 0) {
            nb--;
        }
        for (int i=0; i<nb; i++) {
            IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
            position += decoderRes.nbBytes;
        }
    }
    
    /**
     * Returns false when the prefix marks a null blob, and true after moving past a present one.
     */
    final boolean skipBuff() throws IOException {
        IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
        position += decoderRes.nbBytes;
        int b = decoderRes.ivalue; 
        if (b == 0) { return false; }
        b--;
        if (position + b > length) {
            throw new IOException("unable to fetch buffer of size: "
                    + b
                    + " from buffer at position "
                    + position);
        }
        position += b;
        return true;
    }
    
    /**
     * Opens a child reader over the blob's bytes in the same array without copying, and moves this
     * cursor past them; the child gets the same binary version.
     */
    final Deserializer readBuff() throws IOException {
        IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
        position += decoderRes.nbBytes;
        int b = decoderRes.ivalue;
        if (b == 0) { return null; }
        b--;
        if (position + b > length) {
            throw new IOException("unable to fetch buffer of size: "
                    + b
                    + " from buffer at position "
                    + position);
        }
        Deserializer des = new Deserializer(buffer, position, b, indexBinaryVersion);
        position += b;
        return des;
    }
    
    /**
     * Gives a new reader over the whole region with its cursor at the start and its own scratch
     * result, leaving this reader's position unchanged.
     */
    final Deserializer duplicates() {
    	return new Deserializer(buffer, offset, length - offset, indexBinaryVersion);
    }
    
    final byte[] getBuffer() { return buffer; }
    /**
     * Absolute cursor, unlike getPosition, which is relative to the region start.
     */
    final int getBufferPosition() { return position; }
    
    final void reset() {
        position = offset;
    }
    
    /**
     * The argument is relative to the region start: with offset 10 and a 20-byte region, seek(5)
     * puts the cursor at absolute 15, and any result at or past absolute 30 throws.
     */
    final void seek(int offset) throws IOException {
        int pos = offset + this.offset;
        if ((pos < 0) || (pos >= length)) {
            throw new IOException("Invalid position : " + pos + " size=" + length);
        }
        position = pos;
    }
    
    final int getPosition() {
        return position - offset;
    }
    
    /**
     * Here length is the region size, and it is turned into an absolute end.
     */
    Deserializer(byte[] buffer, int offset, int length, int binaryVersion) {
        this.buffer = buffer;
        this.offset = offset;
        this.position = offset;
        this.length = offset + length;
        this.decoderRes = new IntegerDecoderResult();
        this.indexBinaryVersion = binaryVersion;
    }
    
    /**
     * Covers the whole array from index zero.
     */
    Deserializer(byte[] buffer, int binaryVersion) {
        this.buffer = buffer;
        this.offset = 0;
        this.position = 0;
        this.length = buffer.length;
        this.decoderRes = new IntegerDecoderResult();
        this.indexBinaryVersion = binaryVersion;
    }
}
