// Stand-in for the native offline search engine of the Algolia offline SDK (com.algolia.internal), which is not served here: plain Java, no native library.
package com.algolia.internal;

/*
 * Stand-in for the native Algolia offline search engine (com.algolia.internal of the Algolia offline SDK), in plain Java:
 * fixed-size values. Floats and doubles are their IEEE 754 bits, big-endian (4 and 8 bytes). A position takes 7 bytes:
 * 28 bits of latitude over [-90, 90] then 28 bits of longitude over [-180, 180], big-endian.
 */
public class EncoderHelper {
    private static final long MAX28 = (1L << 28) - 1;

    public static float readFloat(byte[] buf, int pos) {
        return Float.intBitsToFloat((int) readBigEndian(buf, pos, 4));
    }

    public static double readDouble(byte[] buf, int pos) {
        return Double.longBitsToDouble(readBigEndian(buf, pos, 8));
    }

    public static InternalLatLng readLatitudeLongitude(byte[] buf, int pos) {
        long v = readBigEndian(buf, pos, 7);
        long lat = (v >>> 28) & MAX28;
        long lng = v & MAX28;
        return new InternalLatLng(lat * 180.0 / MAX28 - 90.0, lng * 360.0 / MAX28 - 180.0);
    }

    public static void encodeFloat(float v, byte[] buf) {
        writeBigEndian(Float.floatToIntBits(v) & 0xFFFFFFFFL, buf, 4);
    }

    public static void encodeLatitudeLongitude(double latitude, double longitude, byte[] buf) {
        long lat = Math.round((Math.max(-90.0, Math.min(90.0, latitude)) + 90.0) / 180.0 * MAX28);
        long lng = Math.round((Math.max(-180.0, Math.min(180.0, longitude)) + 180.0) / 360.0 * MAX28);
        writeBigEndian((lat << 28) | lng, buf, 7);
    }

    private static long readBigEndian(byte[] buf, int pos, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | (buf[pos + i] & 0xFF);
        }
        return v;
    }

    private static void writeBigEndian(long v, byte[] buf, int n) {
        for (int i = n - 1; i >= 0; i--) {
            buf[i] = (byte) (v & 0xFF);
            v >>>= 8;
        }
    }
}
