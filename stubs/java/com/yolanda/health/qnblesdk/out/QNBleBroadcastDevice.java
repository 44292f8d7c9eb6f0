// Stand-in for the body-scale SDK's QNBleBroadcastDevice (com.yolanda.health.qnblesdk): a type the
// app's listener methods name; the stand-in never makes one.
package com.yolanda.health.qnblesdk.out;

public final class QNBleBroadcastDevice {
    private QNBleBroadcastDevice() {
    }
}
