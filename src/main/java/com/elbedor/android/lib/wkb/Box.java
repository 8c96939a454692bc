/*
 * Wraps a latitude/longitude box held in the native wkb library. The constructor allocates the
 * native box and stores its pointer, and every query, mutation and getter passes that pointer to
 * the matching native method. expand and intersect change the native box in place, so later
 * getters and tests see the new bounds. finalize frees the native box when the object is
 * collected.
 */
package com.elbedor.android.lib.wkb;

public class Box {

	/**
	 * Native handle of the box; zero means it was never allocated or has already been freed.
	 */
	private long nativeBoxPtr = 0;
    static {
        // Runs once when the class loads, before any of the native methods below can be called.
        System.loadLibrary("wkb");
    }

	private native long nativeBoxCreate(double minLat, double minLng, double maxLat, double maxLng);
	private native void nativeBoxDestroy(long boxPtr);

	private native boolean nativeBoxCoversPoint(long polygonPtr, double lat, double lng);
	private native boolean nativeBoxCoversBox(long boxPtr, double minLat, double minLng, double maxLat, double maxLng);
	private native boolean nativeBoxIntersectsBox(long polygonPtr, double minLat, double minLng, double maxLat, double maxLng);
    private native void nativeBoxExpand(long polygonPtr, double minLat, double minLng, double maxLat, double maxLng);
    private native void nativeBoxIntersect(long polygonPtr, double minLat, double minLng, double maxLat, double maxLng);

    private native double nativeBoxArea(long polygonPtr);
    private native double nativeBoxIntersectionArea(long polygonPtr, double minLat, double minLng, double maxLat, double maxLng);

    private native double nativeBoxGetMinLat(long boxPtr);
    private native double nativeBoxGetMinLng(long boxPtr);
    private native double nativeBoxGetMaxLat(long boxPtr);
    private native double nativeBoxGetMaxLng(long boxPtr);

	/**
	 * Bounds are given as minimum latitude, minimum longitude, maximum latitude, maximum
	 * longitude. Every method here that takes a box uses the same order.
	 */
	public Box(double minLat, double minLng, double maxLat, double maxLng) {
		nativeBoxPtr = nativeBoxCreate(minLat, minLng, maxLat, maxLng);
	}


	@Override
	protected void finalize() throws Throwable {
		// The zero check and reset keep the native box from being destroyed twice.
		if (nativeBoxPtr != 0) {
			nativeBoxDestroy(nativeBoxPtr);
			nativeBoxPtr = 0;
		}
		super.finalize();
	}

	public boolean coversPoint(double lat, double lng) {
		return nativeBoxCoversPoint(nativeBoxPtr, lat, lng);
	}

	public boolean coversBox(double minLat, double minLng, double maxLat, double maxLng) {
		return nativeBoxCoversBox(nativeBoxPtr, minLat, minLng, maxLat, maxLng);
	}

	public boolean intersectsBox(double minLat, double minLng, double maxLat, double maxLng) {
		return nativeBoxIntersectsBox(nativeBoxPtr, minLat, minLng, maxLat, maxLng);
	}

	public void expand(double minLat, double minLng, double maxLat, double maxLng) {
		nativeBoxExpand(nativeBoxPtr, minLat, minLng, maxLat, maxLng);
	}

	public void intersect(double minLat, double minLng, double maxLat, double maxLng) {
		nativeBoxIntersect(nativeBoxPtr, minLat, minLng, maxLat, maxLng);
	}

	public double area() {
		return nativeBoxArea(nativeBoxPtr);
	}

	public double intersectionArea(double minLat, double minLng, double maxLat, double maxLng) {
		return nativeBoxIntersectionArea(nativeBoxPtr, minLat, minLng, maxLat, maxLng);
	}

    public double getMinLat() {
        return nativeBoxGetMinLat(nativeBoxPtr);
    }

    public double getMinLng() {
        return nativeBoxGetMinLng(nativeBoxPtr);
    }

    public double getMaxLat() {
        return nativeBoxGetMaxLat(nativeBoxPtr);
    }

    public double getMaxLng() {
        return nativeBoxGetMaxLng(nativeBoxPtr);
    }
}
