// Stand-in for the Samsung IAP SDK helper classes (repackaged in the app; Galaxy Store billing), which are not served here.
package com.elbedor.android.lib.common.iap.samsung.vo;

/** A completed payment. */
public class PurchaseVo {
    private final String itemId;

    public PurchaseVo(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }

    @Override
    public String toString() {
        return "PurchaseVo{itemId=" + itemId + "}";
    }
}
