// Stand-in for the Samsung IAP SDK helper classes (repackaged in the app; Galaxy Store billing), which are not served here.
// Plain: there is no Galaxy Store here. The store offers no items, the user owns none, and every payment fails,
// so nothing is ever unlocked through it. Answers arrive on the main thread, as the store's would.
package com.elbedor.android.lib.common.iap.samsung.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elbedor.android.lib.common.iap.samsung.listener.OnGetInboxListener;
import com.elbedor.android.lib.common.iap.samsung.listener.OnGetItemListener;
import com.elbedor.android.lib.common.iap.samsung.listener.OnPaymentListener;
import com.elbedor.android.lib.common.iap.samsung.vo.ErrorVo;
import com.elbedor.android.lib.common.iap.samsung.vo.InboxVo;
import com.elbedor.android.lib.common.iap.samsung.vo.ItemVo;

import java.util.ArrayList;

public class SamsungIapHelper {

    private static final int IAP_ERROR_PAYMENT_NOT_AVAILABLE = 1;

    private static SamsungIapHelper instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SamsungIapHelper() {
    }

    public static synchronized SamsungIapHelper getInstance(Context context, int mode) {
        if (instance == null) {
            instance = new SamsungIapHelper();
        }
        return instance;
    }

    public void getItemList(int startNum, int endNum, String itemType, int mode, final OnGetItemListener listener, boolean showErrorDialog) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetItem(new ErrorVo(0, ""), new ArrayList<ItemVo>());
            }
        });
    }

    public void getItemInboxList(String itemIds, final OnGetInboxListener listener, boolean showErrorDialog) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetItemInbox(new ErrorVo(0, ""), new ArrayList<InboxVo>());
            }
        });
    }

    public void startPayment(String itemId, boolean showSuccessDialog, final OnPaymentListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPayment(new ErrorVo(IAP_ERROR_PAYMENT_NOT_AVAILABLE, "Payment is not available"), null);
            }
        });
    }
}
