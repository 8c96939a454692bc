/*
 * Discount with the fixed id single_shot_discount, priority 0 and local-preferences storage, read
 * back through SINGLE_SHOT_DISCOUNT. Its time rule and willBecomeValid both return false, so
 * isValid is false for it, while its description is a fixed string resource regardless of prices.
 */
package com.elbedor.android.lib.common.iap.discounts;

import android.content.Context;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;

public class SingleShotDiscount extends Discount {

    private static final int PRIORITY = 0;
    private static final StorageType STORAGE_TYPE = StorageType.LOCAL_PREFERENCES;
    public static final String INTERNAL_ID = "single_shot_discount";

    public SingleShotDiscount(String sku) {
        super(INTERNAL_ID, sku, PRIORITY, STORAGE_TYPE);
    }

    @Override
    DiscountType getDiscountType() {
        return DiscountType.SINGLE_SHOT_DISCOUNT;
    }

    @Override
    public String getDescriptionText(Context activityContext, ElbedorIAPHandler iapHandler, String sku) {
        return activityContext.getString(R.string.discount_description_single_shot);
    }

    @Override
    boolean internalIsValid() {
        return false;
    }

    @Override
    public boolean willBecomeValid() {
        return false;
    }

}
