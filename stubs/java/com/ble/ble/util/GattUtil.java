/*
 * Stand-in for com.ble.ble.util.GattUtil of the vendor BLE link library (not served by any
 * registry). Own code, written from the app's calls.
 */
package com.ble.ble.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class GattUtil {
    /**
     * The characteristic of a discovered service, or null when the gatt, the service or the
     * characteristic is missing.
     */
    public static BluetoothGattCharacteristic getGattCharacteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
        if (gatt == null) return null;
        BluetoothGattService gattService = gatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }
}
