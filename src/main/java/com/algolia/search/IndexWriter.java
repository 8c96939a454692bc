package com.algolia.search;

import android.util.Log;

import com.algolia.internal.CompiledIndexWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Compiles entries into an index file that an Index can open.
 */
class IndexWriter<T extends Indexable> {
	private final Class<T> clazz;
	private final IndexVersion version;
	private final List<T> entries = new ArrayList<T>();
	private int suggestNbResults = -1;

	IndexWriter(boolean compactIV, Class<T> clazz, String licenseKey, String packageName, IndexVersion version) {
		this.clazz = clazz;
		this.version = version;
	}

	void setSuggestNbResults(int nbResults) {
		this.suggestNbResults = nbResults;
	}

	void addEntry(T entry) {
		entries.add(entry);
	}

	/**
	 * @return true if the index file was written.
	 */
	boolean compileToFile(String fileName) {
		try {
			CompiledIndexWriter writer = new CompiledIndexWriter(entries.isEmpty() ? 0 : entries.get(0).classVersion());
			for (T entry : entries) {
				Serializer record = new Serializer(CompiledIndexWriter.BINARY_VERSION);
				entry.serialize(record);
				float lat = entry.getLatitude();
				float lng = entry.getLongitude();
				boolean hasPosition = lat != 0 || lng != 0;
				writer.addEntry(entry.getUID(), entry.textToIndex(), entry.getTags(),
						hasPosition ? Double.valueOf(lat) : null, hasPosition ? Double.valueOf(lng) : null, record);
			}
			writer.writeToFile(fileName);
			return true;
		} catch (Exception e) {
			Log.e("AlgoliaSearch", "could not compile index " + fileName + ": " + e, e);
			return false;
		}
	}
}
