// Stand-in for the Samsung IAP SDK helper classes (repackaged in the app; Galaxy Store billing), which are not served here.
package com.elbedor.android.lib.common.iap.samsung.listener;

import com.elbedor.android.lib.common.iap.samsung.vo.ErrorVo;
import com.elbedor.android.lib.common.iap.samsung.vo.InboxVo;

import java.util.ArrayList;

public interface OnGetInboxListener {
    void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> inboxList);
}
