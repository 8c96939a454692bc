// Stand-in for the Samsung IAP SDK helper classes (repackaged in the app; Galaxy Store billing), which are not served here.
package com.elbedor.android.lib.common.iap.samsung.vo;

/** The outcome of a store request: 0 is success. */
public class ErrorVo {
    private final int errorCode;
    private final String errorString;

    public ErrorVo(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String dump() {
        return "ErrorCode: " + errorCode + ", ErrorString: " + errorString;
    }
}
