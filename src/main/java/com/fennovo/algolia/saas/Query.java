package com.fennovo.algolia.saas;

import java.util.Locale;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONObject;

public class Query {
    public final JSONObject query = new JSONObject();
    public Integer itemsPerPage = 50;
    public Integer currentPage = 0;

    public @Nonnull Query setQuery(@Nonnull String query) {
        this.query.put("query", query);
        return this;
    }

    public @Nonnull Query setRestrictSearchableAttributes(@Nonnull String... attributes) {
        this.query.put("index", String.join(",", (CharSequence[]) attributes));
        this.query.put("combine", "and");
        return this;
    }

    public @Nonnull Query setPage(@Nonnull Integer page) {
        this.currentPage = page;
        this.query.put("limit", this.itemsPerPage);
        this.query.put("offset", page * this.itemsPerPage);
        return this;
    }

    public Query setHitsPerPage(@Nonnull Integer hitsPerPage) {
        this.itemsPerPage = hitsPerPage;
        this.setPage(this.currentPage);
        return this;
    }

    public @Nonnull Integer getHitsPerPage() {
        return this.itemsPerPage;
    }

    public @Nonnull Query setTagFilters(@Nonnull JSONArray features) {
        this.query.put("tags", features.toString());
        return this;
    }

    public @Nonnull Query setAroundLatLng(double latitude, double longitude) {
        this.query.put("around", String.format(Locale.US, "%f,%f", longitude, latitude));
        return this;
    }

    public @Nonnull Query setAroundRadius(@Nonnull Integer radius) {
        this.query.put("radius", radius);
        return this;
    }

    public @Nonnull Query setAroundPrecision(@Nonnull Integer precision) {
        this.query.put("precision", precision);
        return this;
    }

    public @Nonnull Query setAdvancedSyntax(boolean advancedSyntax) {
        this.query.put("advancedSyntax", advancedSyntax);
        return this;
    }
}
