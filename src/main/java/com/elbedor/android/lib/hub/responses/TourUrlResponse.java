/*
 * Non-pageable reply whose single data string is read through getData and included in toString.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

public class TourUrlResponse extends NonPageableHubResponse {

    @Expose
    private String data;

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "TourUrlResponse{" +
                "data='" + data + '\'' +
                '}';
    }
}
