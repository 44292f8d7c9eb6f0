// Stand-in for the body-scale SDK's QNResultCallback (com.yolanda.health.qnblesdk).
package com.yolanda.health.qnblesdk.listener;

public interface QNResultCallback {
    /** code: CheckStatus.OK's code on success, else an error code, with a message either way. */
    void onResult(int code, String msg);
}
