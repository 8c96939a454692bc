/*
 * Builds a Serializer for a class version and a Deserializer that reads back a serializer's
 * result.
 */
package com.algolia.search;

public class UTHelper {

    public static Serializer buildSerializer(int classVersion) {
        return new Serializer(classVersion);
    }

    public static Deserializer buildDeserializer(Serializer buf, int classVersion) {
        return new Deserializer(buf.getResult(), classVersion);
    }

}
