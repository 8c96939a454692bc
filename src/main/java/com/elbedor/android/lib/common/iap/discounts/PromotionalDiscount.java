/*
 * Time-window discount with a caller-chosen id, SKU, priority and storage, written and read back
 * as PROMOTIONAL_DISCOUNT. Its constructors pass straight to NotValidBeforeOrAfterDiscount: a
 * length from now, a start plus a length, an end from now, or an explicit start and end.
 */
package com.elbedor.android.lib.common.iap.discounts;

import java.util.Date;

public class PromotionalDiscount extends NotValidBeforeOrAfterDiscount {

    /**
     * The window starts at construction and lasts validMillis.
     */
    public PromotionalDiscount(String internalId, String sku, int priority, StorageType storageType, long validMillis) {
        super(internalId, sku, priority, storageType, validMillis);
    }

    public PromotionalDiscount(String internalId, String sku, int priority, StorageType storageType, Date notValidBefore, long validMillis) {
        super(internalId, sku, priority, storageType, notValidBefore, validMillis);
    }

    /**
     * The window starts at construction and ends at notValidAfter.
     */
    public PromotionalDiscount(String internalId, String sku, int priority, StorageType storageType, Date notValidAfter) {
        super(internalId, sku, priority, storageType, notValidAfter);
    }

    public PromotionalDiscount(String internalId, String sku, int priority, StorageType storageType, Date notValidBefore, Date notValidAfter) {
        super(internalId, sku, priority, storageType, notValidBefore, notValidAfter);
    }

    @Override
    DiscountType getDiscountType() {
        return DiscountType.PROMOTIONAL_DISCOUNT;
    }



}
