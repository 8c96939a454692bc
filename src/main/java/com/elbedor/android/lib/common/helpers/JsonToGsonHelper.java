package com.elbedor.android.lib.common.helpers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unsupported value types become JsonNull silently, so such data is dropped rather than reported.
 */
public class JsonToGsonHelper {
    /**
     * converts a org.json object into a Gson object (from the Google GSON library).
     * @param o The Object to convert to JSON.
     * @return Representation of o in JSON.
     * @throws org.json.JSONException if the object could not be converted to JsonElement.
     */
    public static JsonElement convertElement(Object o) throws JSONException {
        // Both Java null and JSONObject.NULL map to JsonNull.
        if (o == null || o.equals(JSONObject.NULL)) {
            return JsonNull.INSTANCE;
        } else if (o instanceof JSONArray) {
            return convertArray((JSONArray) o);
        } else if (o instanceof JSONObject) {
            return convertObject((JSONObject) o);
        } else if (o instanceof Boolean) {
            return new JsonPrimitive((Boolean) o);
        } else if (o instanceof Number) {
            // The Number instance is kept as given, so integer and floating values keep their
            // type.
            return new JsonPrimitive((Number) o);
        } else if (o instanceof String) {
            return new JsonPrimitive((String) o);
        } else if (o instanceof Character) {
            // Gson stores a Character as a one-character string.
            return new JsonPrimitive((Character) o);
        } else {
            // if you reach here, you probably have to extend these
            // type checks to support this type of JSON object
            return JsonNull.INSTANCE;
        }
    }

    /**
     * converts a org.json object into a Gson object (from the Google GSON library).
     * @param object The Object to convert to JSON.
     * @return JsonObject representation of object in JSON.
     * @throws org.json.JSONException if the object could not be converted to JsonObject
     */
    public static JsonObject convertObject(JSONObject object) throws JSONException {
        // Throws the unchecked IllegalArgumentException, not JSONException, for a null argument.
        if (object == null)
            throw new IllegalArgumentException("the 'object' parameter must not be null");
        if (object.equals(JSONObject.NULL))
            throw new IllegalArgumentException("the 'object' parameter must not be equal to JSONObject.NULL");

        JsonObject jsonObject = new JsonObject();
        Iterator<String> keys = object.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            // Nested objects and arrays recurse through convertElement, so depth is bounded by the
            // call stack.
            jsonObject.add(key, convertElement(object.get(key)));
        }
        return jsonObject;
    }

    /**
     * converts a org.json array into a Gson array (from the Google GSON library).
     * @param array The Object to convert to JSON.
     * @return JsonArray representation of array in JSON.
     * @throws org.json.JSONException if array could not be converted to JsonArray.
     */
    public static JsonArray convertArray(JSONArray array) throws JSONException {
        if (array == null)
            throw new IllegalArgumentException("the 'array' parameter must not be null");

        JsonArray jsonArray = new JsonArray();
        for (int i = 0; i < array.length(); i++) {
            // Element order is kept by index.
            jsonArray.add(convertElement(array.get(i)));
        }
        return jsonArray;
    }
}
