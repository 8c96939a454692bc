/*
 * POSTs a voucher code to voucher/redeem and parses a RedeemVoucherResponse, passing 20000 to the
 * base constructor where the password requests pass 60000.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.responses.RedeemVoucherResponse;

public class RedeemVoucherRequest extends ElbedorHubRequest<RedeemVoucherResponse> {

    @Expose
    private String code;

    public RedeemVoucherRequest(String code,
                                 Response.Listener<RedeemVoucherResponse> listener,
                                 Response.ErrorListener errorListener) {
        super(Method.POST, "voucher/redeem", RedeemVoucherResponse.class, listener, errorListener, 20000);
        this.code = code;
    }


}
