package com.algolia.search;

import java.io.IOException;
import java.util.List;

/**
 * An object that can be stored in an offline index.
 */
public interface Indexable {
	/** @return the unique identifier of the object. */
	String getUID();

	/** @return the latitude of the object (used by geo queries). */
	float getLatitude();

	/** @return the longitude of the object (used by geo queries). */
	float getLongitude();

	/** @return the texts to index. */
	List<String> textToIndex();

	/** @return the tags of the object (used by tag filters). */
	List<String> getTags();

	/** Writes the object. */
	void serialize(Serializer serializer) throws IOException;

	/** Reads the object written by serialize, with the class version saved in the index. */
	void deserialize(Deserializer deserializer, int classVersion) throws IOException;

	/** @return the version of the class, saved in the index. */
	int classVersion();

	/** Compares this object with another one. */
	int compare(Indexable reference);
}
