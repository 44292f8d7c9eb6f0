// Stand-in for the body-scale SDK's QNBleDeviceDiscoveryListener (com.yolanda.health.qnblesdk).
// Called on the main thread. The stand-in finds connectable scales only, so it never calls
// onBroadcastDeviceDiscover or onKitchenDeviceDiscover.
package com.yolanda.health.qnblesdk.listener;

import com.yolanda.health.qnblesdk.out.QNBleBroadcastDevice;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNBleKitchenDevice;

public interface QNBleDeviceDiscoveryListener {
    void onDeviceDiscover(QNBleDevice device);

    void onBroadcastDeviceDiscover(QNBleBroadcastDevice device);

    void onKitchenDeviceDiscover(QNBleKitchenDevice device);

    void onStartScan();

    void onStopScan();

    void onScanFail(int errorCode);
}
