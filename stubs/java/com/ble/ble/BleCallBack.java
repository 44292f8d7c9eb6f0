/*
 * Stand-in for com.ble.ble.BleCallBack of the vendor BLE link library (not served by any
 * registry): the callbacks BleService delivers, keyed by the device's MAC. Own code, written from
 * the app's calls; every callback does nothing unless overridden.
 */
package com.ble.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleCallBack {
    public void onConnected(String address) {
    }

    public void onConnectTimeout(String address) {
    }

    public void onConnectionError(String address, int error, int newState) {
    }

    public void onDisconnected(String address) {
    }

    public void onServicesDiscovered(String address) {
    }

    public void onServicesUndiscovered(String address, int status) {
    }

    public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
    }

    public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {
    }

    /** Register reads of the library's own module; no device here has that module. */
    public void onRegRead(String address, String uuid, int value, int status) {
    }

    public void onReadRemoteRssi(String address, int rssi, int status) {
    }
}
