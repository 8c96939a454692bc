// Stand-in for the Samsung IAP SDK helper classes (repackaged in the app; Galaxy Store billing), which are not served here.
package com.elbedor.android.lib.common.iap.samsung.vo;

/** An item offered by the store with its price. */
public class ItemVo {
    private final String itemId;
    private final String itemPriceString;
    private final Double itemPrice;
    private final String currencyCode;

    public ItemVo(String itemId, String itemPriceString, Double itemPrice, String currencyCode) {
        this.itemId = itemId;
        this.itemPriceString = itemPriceString;
        this.itemPrice = itemPrice;
        this.currencyCode = currencyCode;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemPriceString() {
        return itemPriceString;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
