// Stand-in for the body-scale SDK's CheckStatus (com.yolanda.health.qnblesdk): the result codes
// that QNResultCallback.onResult gets; the app names only OK.
package com.yolanda.health.qnblesdk.constant;

public enum CheckStatus {
    OK(0);

    private final int code;

    CheckStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
