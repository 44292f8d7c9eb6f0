// Stand-in for the body-scale SDK's QNBleDevice (com.yolanda.health.qnblesdk): a scale found by
// QNBleApi's discovery.
package com.yolanda.health.qnblesdk.out;

import android.bluetooth.BluetoothDevice;

public final class QNBleDevice {
    final BluetoothDevice device;

    QNBleDevice(BluetoothDevice device) {
        this.device = device;
    }
}
