package com.algolia.search;

import com.algolia.internal.EncoderHelper;
import com.algolia.internal.IntegerEncoderDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes encoded values sequentially into a byte buffer; the mirror of Deserializer.
 */
public class Serializer {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final byte[] tmp = new byte[10];
	private final int indexBinaryVersion;

	/**
	 * @param binaryVersion the format version the values are written for (from 4 on, strings and buffers may be null)
	 */
	public Serializer(int binaryVersion) {
		this.indexBinaryVersion = binaryVersion;
	}

	public final void writeByte(byte b) throws IOException {
		out.write(b);
	}

	public final void writeInteger(int v) throws IOException {
		writeByte((byte) (v < 0 ? 1 : 0));
		writeUnsignedInteger(v < 0 ? -v : v);
	}

	public final void writeUnsignedInteger(int v) throws IOException {
		int n = IntegerEncoderDecoder.encode32(v, tmp, 0);
		out.write(tmp, 0, n);
	}

	public final void writeUnsignedLong(long v) throws IOException {
		int n = IntegerEncoderDecoder.encode64(v, tmp, 0);
		out.write(tmp, 0, n);
	}

	public final void writeString(String s) throws IOException {
		if (indexBinaryVersion >= 4) {
			if (s == null) {
				writeUnsignedInteger(0);
				return;
			}
			writeUnsignedInteger(s.length() + 1);
		} else {
			if (s == null) {
				s = "";
			}
			writeUnsignedInteger(s.length());
		}
		for (int i = 0; i < s.length(); i++) {
			writeUnsignedInteger(s.charAt(i));
		}
	}

	/** Appends bytes as they are, without length. */
	public final void writeRawBytes(byte[] buf, int offset, int length) throws IOException {
		out.write(buf, offset, length);
	}

	public final void writeFloat(float v) throws IOException {
		EncoderHelper.encodeFloat(v, tmp);
		out.write(tmp, 0, 4);
	}

	public final void writeLatitudeLongitude(double latitude, double longitude) throws IOException {
		EncoderHelper.encodeLatitudeLongitude(latitude, longitude, tmp);
		out.write(tmp, 0, 7);
	}

	/** @return the bytes written so far. */
	public byte[] getResult() {
		return out.toByteArray();
	}
}
