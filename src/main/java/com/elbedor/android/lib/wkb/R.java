package com.elbedor.android.lib.wkb;

public final class R {

	private R() {

	}

}
