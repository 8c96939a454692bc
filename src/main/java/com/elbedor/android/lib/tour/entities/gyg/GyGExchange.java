package com.elbedor.android.lib.tour.entities.gyg;

import com.google.gson.annotations.Expose;

public class GyGExchange {

    @Expose
    private float rate;
    @Expose
    private String currency;

    private GyGExchange() {
    }

    @Override
    public String toString() {
        return "GyGExchange{" +
               "rate=" + rate +
               ", currency='" + currency + '\'' +
               '}';
    }
}
