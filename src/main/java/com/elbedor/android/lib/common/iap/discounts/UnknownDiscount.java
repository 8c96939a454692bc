/*
 * Fallback class that the type selector in Discount returns when discountType is missing or out of
 * range. It is never sane or valid and has no description or type. It keeps its parsed JSON, so
 * writing it back preserves the stored keys.
 */
package com.elbedor.android.lib.common.iap.discounts;

import android.content.Context;

import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;

class UnknownDiscount extends Discount {

    @Override
    public boolean isSane() {
        return false;
    }

    @Override
    boolean internalIsValid() {
        return false;
    }

    @Override
    public boolean willBecomeValid() {
        return true;
    }

    @Override
    public String toString() {
        return "UnknownDiscount{} " + super.toString();
    }

    @Override
    public String getDescriptionText(Context activityContext, ElbedorIAPHandler iapHandler, String sku) {
        return null;
    }

    @Override
    DiscountType getDiscountType() {
        return null;
    }
}
