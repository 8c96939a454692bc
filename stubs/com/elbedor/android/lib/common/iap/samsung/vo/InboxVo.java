// Stand-in for the Samsung IAP SDK helper classes (repackaged in the app; Galaxy Store billing), which are not served here.
package com.elbedor.android.lib.common.iap.samsung.vo;

/** An item the user owns. */
public class InboxVo {
    private final String itemId;

    public InboxVo(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
