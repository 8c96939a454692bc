/*
 * Supplies neutral Indexable defaults: compare, coordinates and class version return zero, and
 * getTags returns null.
 */
package com.algolia.search;

import java.util.List;

public abstract class AbstractIndexable implements Indexable {
	public int compare(Indexable reference) {
		return 0;
	}

	public float getLatitude() {
		return 0;
	}

	public float getLongitude() {
		return 0;
	}

	public List<String> getTags() {
		return null;
	}

	public int classVersion() {
		return 0;
	}

}
