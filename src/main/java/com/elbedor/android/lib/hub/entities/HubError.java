package com.elbedor.android.lib.hub.entities;

import com.google.gson.annotations.Expose;

/**
 * An error object as reported by the Hub in a response's "errors" array.
 */
public class HubError {

    @Expose
    private String status;
    @Expose
    private String code;
    @Expose
    private String title;
    @Expose
    private String detail;
    @Expose
    private HubMeta meta;

    private HubError() {
    }

    public HubError(String status, String code, String title, String detail, HubMeta meta) {
        this.status = status;
        this.code = code;
        this.title = title;
        this.detail = detail;
        this.meta = meta;
    }

    public String getCode() {
        return code;
    }

    public HubMeta getMeta() {
        return meta;
    }

    @Override
    public String toString() {
        return "HubError{" +
                "status='" + status + '\'' +
                ", code='" + code + '\'' +
                ", title='" + title + '\'' +
                ", detail='" + detail + '\'' +
                '}';
    }
}
