// Stand-in for the native offline search engine of the Algolia offline SDK (com.algolia.internal), which is not served here: plain Java, no native library.
package com.algolia.internal;

import java.io.IOException;

/*
 * Stand-in for the native Algolia offline search engine (com.algolia.internal of the Algolia offline SDK), in plain Java:
 * variable-length unsigned integers, 7 bits per byte, least significant group first, high bit set on every byte but
 * the last (the framing the stand-in's index files and records use).
 */
public class IntegerEncoderDecoder {

    /** Reads an unsigned 32-bit integer at pos. */
    public static void decode32(byte[] buf, int pos, IntegerDecoderResult out) throws IOException {
        int value = 0;
        int shift = 0;
        int n = 0;
        while (true) {
            if (pos + n >= buf.length) {
                throw new IOException("End of stream reached when decoding an integer at position " + pos);
            }
            int b = buf[pos + n] & 0xFF;
            n++;
            if (shift < 32) {
                value |= (b & 0x7F) << shift;
            }
            if ((b & 0x80) == 0) {
                break;
            }
            shift += 7;
            if (n > 5) {
                throw new IOException("Invalid 32-bit integer at position " + pos);
            }
        }
        out.nbBytes = n;
        out.ivalue = value;
        out.lvalue = value & 0xFFFFFFFFL;
    }

    /** Reads an unsigned 64-bit integer at pos. */
    public static void decode64(byte[] buf, int pos, IntegerDecoderResult out) throws IOException {
        long value = 0;
        int shift = 0;
        int n = 0;
        while (true) {
            if (pos + n >= buf.length) {
                throw new IOException("End of stream reached when decoding a long at position " + pos);
            }
            int b = buf[pos + n] & 0xFF;
            n++;
            if (shift < 64) {
                value |= ((long) (b & 0x7F)) << shift;
            }
            if ((b & 0x80) == 0) {
                break;
            }
            shift += 7;
            if (n > 10) {
                throw new IOException("Invalid 64-bit integer at position " + pos);
            }
        }
        out.nbBytes = n;
        out.lvalue = value;
        out.ivalue = (int) value;
    }

    /** Writes v (taken as unsigned) at pos; returns the number of bytes written (at most 5). */
    public static int encode32(int v, byte[] buf, int pos) {
        return encode64(v & 0xFFFFFFFFL, buf, pos);
    }

    /** Writes v (taken as unsigned) at pos; returns the number of bytes written (at most 10). */
    public static int encode64(long v, byte[] buf, int pos) {
        int n = 0;
        do {
            int b = (int) (v & 0x7F);
            v >>>= 7;
            if (v != 0) {
                b |= 0x80;
            }
            buf[pos + n] = (byte) b;
            n++;
        } while (v != 0);
        return n;
    }
}
