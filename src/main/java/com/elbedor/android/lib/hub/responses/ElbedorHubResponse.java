/*
 * Base of every hub reply. Gson fills the shared errors and next fields, and each subclass adds
 * its own payload. When a reply spans several pages, getNextPageGetParams supplies the query
 * parameters for the next request, and mergeWith folds a later page into the first. The two nested
 * deserializers turn the next object into a flat parameter map and accept errors either as an
 * array or as a metadata object.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.entities.HubError;
import com.elbedor.android.lib.hub.entities.HubMeta;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class ElbedorHubResponse {

    @Expose
    private Collection<HubError> errors;
    @Expose
    @SerializedName("next")
    private PaginationInfo nextPage;

    /**
     * The subclasses shown either append the other page's list to this one or do nothing; none of
     * them merges errors or nextPage.
     */
    public abstract void mergeWith(ElbedorHubResponse otherResponse);

    /**
     * Returns null for both a missing list and an empty one, so callers need to check only for
     * null.
     */
    public Collection<HubError> getErrors() {
        if (errors == null || errors.isEmpty()) {
            return null;
        } else {
            return errors;
        }
    }

    /**
     * Null when the reply had no next object, or when the deserializer found no usable attributes
     * in it.
     */
    public Map<String, Object> getNextPageGetParams() {
        return (nextPage != null) ? nextPage.attributes : null;
    }

    public static class PaginationInfo {

        private Map<String, Object> attributes;

        public static class Deserializer implements JsonDeserializer<PaginationInfo> {

            /**
             * Flattens the next object into key-to-value pairs. A JSON null stays null, and a
             * primitive becomes its string form, so 2 becomes "2" and true becomes "true". An
             * array or object is logged as a warning and kept as its JSON text.
             */
            @Override
            public PaginationInfo deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
                Map<String, Object> attributesMap = new HashMap<>();
                if (json.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> jsonElementEntry : json.getAsJsonObject().entrySet()) {
                        if (jsonElementEntry.getValue().isJsonNull()) {
                            attributesMap.put(jsonElementEntry.getKey(), null);
                        } else if (jsonElementEntry.getValue().isJsonPrimitive()) {
                            attributesMap.put(jsonElementEntry.getKey(), jsonElementEntry.getValue().getAsJsonPrimitive().getAsString());
                        } else {
                            Logger.w("ElbedorHubResponse.PaginationInfo.Deserializer.deserialize",
                                    "Found a non-primitive pagination parameter: \"" + jsonElementEntry.getKey() + "\" : " + jsonElementEntry.getValue());
                            // Cannot handle this type of value, store its JSON string form
                            attributesMap.put(jsonElementEntry.getKey(), jsonElementEntry.getValue().toString());
                        }
                    }

                }
                // An empty map, which comes from a non-object value or from {}, yields null, so
                // getNextPageGetParams reports that there is no next page.
                if (!attributesMap.isEmpty()) {
                    PaginationInfo paginationInfo = new PaginationInfo();
                    paginationInfo.attributes = attributesMap;
                    return paginationInfo;
                } else {
                    return null;
                }
            }
        }
    }

    public static class ErrorListDeserializer implements JsonDeserializer<Collection<HubError>> {

        /**
         * An array is read element by element as HubError objects. An object is read as HubMeta.
         * Any other JSON value yields null.
         */
        @Override
        public Collection<HubError> deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            Collection<HubError> errors = null;
            if (json.isJsonArray()) {
                JsonArray jsonElements = json.getAsJsonArray();
                errors = new ArrayList<>(jsonElements.size());
                for (JsonElement jsonElement : jsonElements) {
                    errors.add(context.<HubError>deserialize(jsonElement, HubError.class));
                }
            } else if (json.isJsonObject()) {

                HubMeta maybeMeta = context.deserialize(json, HubMeta.class);
                // Only metadata that lists unknown unique ids becomes an error: one HubError built
                // with the string "100" and the meta, placed in an unmodifiable singleton list.
                if ((maybeMeta != null) && (maybeMeta.getUnknownUniqueIds() != null)) {
                    HubError error = new HubError(null, "100",  null, null, maybeMeta);
                    errors = Collections.singletonList(error);
                }
            }
            return errors;
        }
    }
}
