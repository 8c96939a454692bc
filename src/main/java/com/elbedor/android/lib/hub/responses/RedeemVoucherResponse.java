/*
 * Result of redeeming a voucher, given as three strings, type, msg and url, each left null by Gson
 * when absent from the JSON. As a non-pageable reply it never merges.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

public class RedeemVoucherResponse extends NonPageableHubResponse {

    @Expose
    private String type;
    @Expose
    private String msg;
    @Expose
    private String url;

    public String getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "RedeemVoucherResponse{" +
                "type='" + type + '\'' +
                ", msg='" + msg + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
