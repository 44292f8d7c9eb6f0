/*
 * Stand-in for com.ble.ble.BleService of the vendor BLE link library (not served by any
 * registry). Own code, written from the app's calls: a bound service that holds one GATT link per
 * device on the platform's BluetoothAdapter/BluetoothGatt and reports it to the registered
 * BleCallBacks. On link-up it reports onConnected and then discovers services
 * (onServicesDiscovered / onServicesUndiscovered); on a drop it reports onConnectionError (for a
 * failure status) and onDisconnected (if the link was up), then closes the GATT. A link not up
 * within the connect timeout reports onConnectTimeout and is closed.
 */
package com.ble.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleService extends Service {
    /** Client Characteristic Configuration descriptor. */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final IBinder binder = new LocalBinder();
    private final List<BleCallBack> callBacks = new CopyOnWriteArrayList<>();
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
    private final Set<String> connected = ConcurrentHashMap.newKeySet();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private int connectTimeout = 10000;

    public class LocalBinder extends Binder {
        /** Registers callBack and hands out the service. */
        public BleService getService(BleCallBack callBack) {
            if (!callBacks.contains(callBack)) callBacks.add(callBack);
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void removeBleCallBack(BleCallBack callBack) {
        callBacks.remove(callBack);
    }

    /**
     * Decoding applies only to the library's own module channel, which no device here has: the
     * app's characteristics carry plain data either way.
     */
    public void setDecode(boolean decode) {
    }

    public void setConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    /**
     * @return 0 ready, 1 no BLE on this phone, 2 no adapter, 3 Bluetooth off
     */
    public int initialize() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return 1;
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) return 2;
        return adapter.isEnabled() ? 0 : 3;
    }

    public boolean connect(final String address, boolean autoConnect) {
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) return false;
        closeBluetoothGatt(address);
        final BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(this, autoConnect, gattCallback);
        if (gatt == null) return false;
        gatts.put(address, gatt);
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (gatts.get(address) == gatt && !connected.contains(address)) {
                    closeBluetoothGatt(address);
                    for (BleCallBack callBack : callBacks) callBack.onConnectTimeout(address);
                }
            }
        }, address, SystemClock.uptimeMillis() + connectTimeout);
        return true;
    }

    public void disconnect(String address) {
        BluetoothGatt gatt = getBluetoothGatt(address);
        if (gatt != null) gatt.disconnect();
    }

    public void closeBluetoothGatt(String address) {
        if (address == null) return;
        handler.removeCallbacksAndMessages(address);
        connected.remove(address);
        BluetoothGatt gatt = gatts.remove(address);
        if (gatt != null) gatt.close();
    }

    public BluetoothGatt getBluetoothGatt(String address) {
        return address == null ? null : gatts.get(address);
    }

    /**
     * Writes to the library's own module channel, which no device here has.
     */
    public boolean send(String address, byte[] value, boolean encrypt) {
        return false;
    }

    /**
     * Writes value to the characteristic, without response when that is all it supports.
     */
    public boolean send(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, boolean encrypt) {
        if (gatt == null || characteristic == null || value == null || value.length == 0) return false;
        int properties = characteristic.getProperties();
        boolean noResponse = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
                && (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
        characteristic.setWriteType(noResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    public boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return gatt != null && characteristic != null && gatt.readCharacteristic(characteristic);
    }

    /**
     * Switches notifications (or indications, when the characteristic only indicates) on or off:
     * locally and, through the CCCD descriptor, on the device.
     */
    public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        if (gatt == null || characteristic == null) return false;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, enable)) return false;
        boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
        descriptor.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                handler.removeCallbacksAndMessages(address);
                connected.add(address);
                for (BleCallBack callBack : callBacks) callBack.onConnected(address);
                if (!gatt.discoverServices()) {
                    for (BleCallBack callBack : callBacks) callBack.onServicesUndiscovered(address, BluetoothGatt.GATT_FAILURE);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean wasUp = connected.remove(address);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    for (BleCallBack callBack : callBacks) callBack.onConnectionError(address, status, newState);
                }
                if (wasUp) {
                    for (BleCallBack callBack : callBacks) callBack.onDisconnected(address);
                }
                if (gatts.remove(address, gatt)) handler.removeCallbacksAndMessages(address);
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String address = gatt.getDevice().getAddress();
            for (BleCallBack callBack : callBacks) {
                if (status == BluetoothGatt.GATT_SUCCESS) callBack.onServicesDiscovered(address);
                else callBack.onServicesUndiscovered(address, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            for (BleCallBack callBack : callBacks) callBack.onCharacteristicChanged(gatt.getDevice().getAddress(), characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (BleCallBack callBack : callBacks) callBack.onCharacteristicRead(gatt.getDevice().getAddress(), characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (BleCallBack callBack : callBacks) callBack.onCharacteristicWrite(gatt.getDevice().getAddress(), characteristic, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            for (BleCallBack callBack : callBacks) callBack.onReadRemoteRssi(gatt.getDevice().getAddress(), rssi, status);
        }
    };
}
