/*
 * Collects search parameters in the public query JSONObject, which Index.searchAsync passes to the
 * search. Setters map Algolia-style names onto the keys index, combine, limit, offset, tags,
 * around, radius and precision, and return this for chaining. itemsPerPage and currentPage keep
 * the paging state that limit and offset are derived from.
 */
package com.fennovo.algolia.saas;

import java.util.Locale;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Query {
    public final JSONObject query = new JSONObject();
    public Integer itemsPerPage = 50;
    public Integer currentPage = 0;

    /**
     * JSONException becomes an unchecked IllegalArgumentException, so setters need no throws
     * clause.
     */
    private void put(String key, Object value) {
        try { this.query.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    public @Nonnull Query setQuery(@Nonnull String query) {
        put("query", query);
        return this;
    }

    public @Nonnull Query setRestrictSearchableAttributes(@Nonnull String... attributes) {
        // Attributes are joined with commas and combined with "and". For example, ("name", "city")
        // gives index "name,city".
        put("index", String.join(",", (CharSequence[]) attributes));
        put("combine", "and");
        return this;
    }

    /**
     * No limit or offset is stored until this runs. Offset is page times itemsPerPage: page 2 at
     * 50 per page gives limit 50, offset 100.
     */
    public @Nonnull Query setPage(@Nonnull Integer page) {
        this.currentPage = page;
        put("limit", this.itemsPerPage);
        put("offset", page * this.itemsPerPage);
        return this;
    }

    public Query setHitsPerPage(@Nonnull Integer hitsPerPage) {
        this.itemsPerPage = hitsPerPage;
        // Recomputes limit and offset for the new size. For example, 20 per page at page 3 gives
        // limit 20, offset 60.
        this.setPage(this.currentPage);
        return this;
    }

    public @Nonnull Integer getHitsPerPage() {
        return this.itemsPerPage;
    }

    public @Nonnull Query setTagFilters(@Nonnull JSONArray features) {
        // The tag array is stored as its JSON text, not as an array.
        put("tags", features.toString());
        return this;
    }

    public @Nonnull Query setAroundLatLng(double latitude, double longitude) {
        // Longitude comes first. Locale.US keeps a '.' decimal point, and %f gives six decimals:
        // (48.5, 2.25) becomes "2.250000,48.500000".
        put("around", String.format(Locale.US, "%f,%f", longitude, latitude));
        return this;
    }

    public @Nonnull Query setAroundRadius(@Nonnull Integer radius) {
        put("radius", radius);
        return this;
    }

    public @Nonnull Query setAroundPrecision(@Nonnull Integer precision) {
        put("precision", precision);
        return this;
    }

    public @Nonnull Query setAdvancedSyntax(boolean advancedSyntax) {
        put("advancedSyntax", advancedSyntax);
        return this;
    }
}
