/*
 * Loads wkb; crash() throws ArrayIndexOutOfBoundsException reading index 10 of two.
 */
package com.elbedor.android.lib.wkb;

public class CrashTester {

	static {
		System.loadLibrary("wkb");
	}

	public native void nativeCrash();

	public void crash() {
		int[] array = new int[2];
		int foo = array[10];
	}
}
