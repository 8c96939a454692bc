/*
 * Base for replies that also carry a timestamp, which Gson reads into a Date.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

import java.util.Date;

public abstract class TimestampResponse extends ElbedorHubResponse {

    @Expose
    private Date timestamp;

    public Date getTimestamp() {
        return timestamp;
    }
}
