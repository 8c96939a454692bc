package com.elbedor.android.lib.tour.entities.gyg;

import com.google.gson.annotations.Expose;

import java.util.List;

public class GyGMetadata {
    @Expose
    private String descriptor;
    @Expose
    private String method;
    /**
     * Kept as the raw string from the response; nothing here parses it.
     */
    @Expose
    private String date;
    @Expose
    private String status;
    @Expose
    private String query;
    @Expose
    private List<String> availableLanguages;
    @Expose
    private GyGExchange exchange;
    /**
     * Primitive ints, so a missing totalCount, limit or offset reads as 0 rather than null.
     */
    @Expose
    private int totalCount;
    @Expose
    private int limit;
    @Expose
    private int offset;

    private GyGMetadata() {
    }

    public String getDescriptor() {
        return descriptor;
    }

    public String getMethod() {
        return method;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public String getQuery() {
        return query;
    }

    public List<String> getAvailableLanguages() {
        return availableLanguages;
    }

    public GyGExchange getExchange() {
        return exchange;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "GyGMetadata{" +
               "descriptor='" + descriptor + '\'' +
               ", method='" + method + '\'' +
               ", date='" + date + '\'' +
               ", status='" + status + '\'' +
               ", query='" + query + '\'' +
               ", availableLanguages=" + availableLanguages +
               ", exchange=" + exchange +
               ", totalCount=" + totalCount +
               ", limit=" + limit +
               ", offset=" + offset +
               '}';
    }
}
