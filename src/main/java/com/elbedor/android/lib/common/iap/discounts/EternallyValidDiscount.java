/*
 * Base for discounts without a time limit: internalIsValid and willBecomeValid both always return
 * true, so isValid depends only on the price check in Discount.
 */
package com.elbedor.android.lib.common.iap.discounts;

abstract class EternallyValidDiscount extends Discount {

    EternallyValidDiscount() {
        super();
    }

    EternallyValidDiscount(String internalId, String sku, int priority, StorageType storageType) {
        super(internalId, sku, priority, storageType);
    }

    @Override
    public String toString() {
        return "EternallyValidDiscount{} " + super.toString();
    }

    @Override
    boolean internalIsValid() {
        return true;
    }

    @Override
    public boolean willBecomeValid() {
        return true;
    }

}
