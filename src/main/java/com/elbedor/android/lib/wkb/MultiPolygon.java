/*
 * Wraps a multipolygon that the native wkb library builds from the bytes in wkbBuffer. The
 * constructor hands the buffer to native code and keeps the returned pointer, and each query
 * passes that pointer to its native counterpart. rings exposes the list of double arrays built by
 * native code. finalize releases the native object once.
 */
package com.elbedor.android.lib.wkb;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MultiPolygon {

	static {
		// Runs once when the class loads, so the library is present before any native method is
		// called.
		System.loadLibrary("wkb");
	}

	/**
	 * Native handle; zero means the object was not created or has already been released by
	 * finalize.
	 */
	private long nativeMultiPolygonPtr = 0;

	private native long nativeMultiPolygonCreate(ByteBuffer wkbBuffer);
	private native void nativeMultiPolygonDestroy(long polygonPtr);

	private native boolean nativeMultiPolygonCoversPoint(long polygonPtr, double lat, double lng);
	private native boolean nativeMultiPolygonCoversBox(long polygonPtr, double minLat, double minLng, double maxLat, double maxLng);
    private native boolean nativeMultiPolygonIntersectsBox(long polygonPtr, double minLat, double minLng, double maxLat, double maxLng);
    private native double nativeMultiPolygonArea(long polygonPtr);
    private native double nativeMultiPolygonIntersectionArea(long polygonPtr, double minLat, double minLng, double maxLat, double maxLng);
	private native ArrayList<double[]> nativeMultiPolygonRings(long multiPolygonPtr);

	public MultiPolygon(ByteBuffer wkbBuffer) {
		nativeMultiPolygonPtr = nativeMultiPolygonCreate(wkbBuffer);
	}

	@Override
	protected void finalize() throws Throwable {
		if (nativeMultiPolygonPtr != 0) {
			nativeMultiPolygonDestroy(nativeMultiPolygonPtr);
			nativeMultiPolygonPtr = 0;
		}
		super.finalize();
	}

	public boolean coversPoint(double lat, double lng) {
		return nativeMultiPolygonCoversPoint(nativeMultiPolygonPtr, lat, lng);
	}

	public boolean coversBox(double minLat, double minLng, double maxLat, double maxLng) {
		return nativeMultiPolygonCoversBox(nativeMultiPolygonPtr, minLat, minLng, maxLat, maxLng);
	}

	public boolean intersectsBox(double minLat, double minLng, double maxLat, double maxLng) {
		return nativeMultiPolygonIntersectsBox(nativeMultiPolygonPtr, minLat, minLng, maxLat, maxLng);
	}

	public double area() {
		return nativeMultiPolygonArea(nativeMultiPolygonPtr);
	}

	public double intersectionArea(double minLat, double minLng, double maxLat, double maxLng) {
		return nativeMultiPolygonIntersectionArea(nativeMultiPolygonPtr, minLat, minLng, maxLat, maxLng);
	}

	/**
	 * Returns the native ArrayList typed as Iterable, so callers can only iterate it.
	 */
	public Iterable<double[]> rings() {
		return nativeMultiPolygonRings(nativeMultiPolygonPtr);
	}
}
