// Stand-in for the body-scale SDK's QNBleApi (com.yolanda.health.qnblesdk), the members the app
// uses. The scale is a device: this plays the phone's side of a plain BLE scale.
//
// Discovery: the platform's BluetoothLeScanner (BluetoothAdapter.getBluetoothLeScanner(), no
// filters). A result whose name (the scan record's, else BluetoothDevice.getName()) starts with
// "QN-Scale" is handed to onDeviceDiscover. The scan runs until connectDevice or disconnectDevice.
// Connection: connectDevice stops the scan (onStopScan), calls onConnecting and
// BluetoothDevice.connectGatt. Once connected: onConnected, then service discovery; with the scale
// service found, notifications on its characteristic are switched on (setCharacteristicNotification
// and the CCCD write) and onServiceSearchComplete follows. A link that ends: onDisconnected; one
// that fails before it was up: onConnectError(device, GATT status). A scale without the service is
// disconnected.
// GATT: service 0000ffe0-0000-1000-8000-00805f9b34fb, notifying characteristic
// 0000ffe1-0000-1000-8000-00805f9b34fb, CCCD 00002902-0000-1000-8000-00805f9b34fb.
// Packets the scale notifies (multi-byte values unsigned, big-endian):
//   01 WW WW          live weight, WWWW in 0.01 kg        -> onGetUnsteadyWeight(device, kg)
//   02 {TT VV VV}...  final reading: item type TT, value VVVV in 0.1 units, as many items as
//                     follow                              -> onGetScaleData(device, data), with
//                                                            data.getItem(TT).getValue()
//   anything else is ignored. DataBmiTestAct reads item 3 as the body-fat rate (%).
// Every listener call comes on the main thread.
package com.yolanda.health.qnblesdk.out;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.listener.QNScaleDataListener;

import java.util.Date;
import java.util.UUID;

public class QNBleApi {
    private static final String NAME_PREFIX = "QN-Scale";
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Result and scan-fail code: Bluetooth is off or missing. */
    private static final int ERROR_BLUETOOTH_OFF = 1;

    private static QNBleApi instance;

    private Context context;
    private QNBleConnectionChangeListener connectionListener;
    private QNBleDeviceDiscoveryListener discoveryListener;
    private QNScaleDataListener dataListener;
    private BluetoothLeScanner scanner;
    private boolean scanning;
    private QNBleDevice device;
    private volatile BluetoothGatt gatt;
    private volatile boolean connected;

    private QNBleApi() {
    }

    /** One instance for the process, working with the application context of the last caller. */
    public static synchronized QNBleApi getInstance(Context context) {
        if (instance == null) {
            instance = new QNBleApi();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        connectionListener = listener;
    }

    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        discoveryListener = listener;
    }

    public void setDataListener(QNScaleDataListener listener) {
        dataListener = listener;
    }

    /** The scale sends finished values, so the user's data is not needed on this side. */
    public QNUser buildUser(String userId, int height, String gender, Date birthday, QNResultCallback callback) {
        callback.onResult(CheckStatus.OK.getCode(), "user built");
        return new QNUser();
    }

    public void startBleDeviceDiscovery(QNResultCallback callback) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onResult(ERROR_BLUETOOTH_OFF, "bluetooth is off");
            if (discoveryListener != null) {
                discoveryListener.onScanFail(ERROR_BLUETOOTH_OFF);
            }
            return;
        }
        scanning = true;
        callback.onResult(CheckStatus.OK.getCode(), "scan started");
        if (discoveryListener != null) {
            discoveryListener.onStartScan();
        }
        scanner.startScan(scanCallback);
    }

    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        stopScan();
        callback.onResult(CheckStatus.OK.getCode(), "scan stopped");
    }

    public void connectDevice(QNBleDevice device, QNUser user, QNResultCallback callback) {
        stopScan();
        this.device = device;
        connected = false;
        if (connectionListener != null) {
            connectionListener.onConnecting(device);
        }
        gatt = device.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        callback.onResult(CheckStatus.OK.getCode(), "connecting");
    }

    /** Ends the scan and the link to the scale, whichever device is named. */
    public void disconnectDevice(QNBleDevice device, QNResultCallback callback) {
        stopScan();
        if (gatt != null && connected) {
            if (connectionListener != null) {
                connectionListener.onDisconnecting(this.device);
            }
            gatt.disconnect();
        } else if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        callback.onResult(CheckStatus.OK.getCode(), "disconnected");
    }

    private void stopScan() {
        if (scanning) {
            scanning = false;
            scanner.stopScan(scanCallback);
            if (discoveryListener != null) {
                discoveryListener.onStopScan();
            }
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            if (name == null) {
                name = result.getDevice().getName();
            }
            if (scanning && name != null && name.startsWith(NAME_PREFIX) && discoveryListener != null) {
                discoveryListener.onDeviceDiscover(new QNBleDevice(result.getDevice()));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            scanning = false;
            if (discoveryListener != null) {
                discoveryListener.onScanFail(errorCode);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            QNBleDevice d = device;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                onMain(() -> {
                    if (connectionListener != null) {
                        connectionListener.onConnected(d);
                    }
                });
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean wasConnected = connected;
                connected = false;
                g.close();
                if (gatt == g) {
                    gatt = null;
                }
                onMain(() -> {
                    if (connectionListener == null) {
                        return;
                    }
                    if (wasConnected) {
                        connectionListener.onDisconnected(d);
                    } else {
                        connectionListener.onConnectError(d, status);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE);
            BluetoothGattCharacteristic ch = service == null ? null : service.getCharacteristic(CHARACTERISTIC);
            if (ch == null) {
                g.disconnect();
                return;
            }
            g.setCharacteristicNotification(ch, true);
            BluetoothGattDescriptor cccd = ch.getDescriptor(CCCD);
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(cccd);
            }
            QNBleDevice d = device;
            onMain(() -> {
                if (connectionListener != null) {
                    connectionListener.onServiceSearchComplete(d);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            onPacket(value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            onPacket(ch.getValue());
        }
    };

    private void onPacket(byte[] p) {
        QNBleDevice d = device;
        if (p.length >= 3 && p[0] == 1) {
            double kg = u16(p, 1) / 100.0;
            onMain(() -> {
                if (dataListener != null) {
                    dataListener.onGetUnsteadyWeight(d, kg);
                }
            });
        } else if (p.length >= 1 && p[0] == 2) {
            QNScaleData data = new QNScaleData();
            for (int i = 1; i + 2 < p.length; i += 3) {
                data.items.put(p[i] & 0xff, new QNScaleItemData(u16(p, i + 1) / 10.0));
            }
            onMain(() -> {
                if (dataListener != null) {
                    dataListener.onGetScaleData(d, data);
                }
            });
        }
    }

    private static void onMain(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }

    private static int u16(byte[] p, int at) {
        return (p[at] & 0xff) << 8 | (p[at + 1] & 0xff);
    }
}
