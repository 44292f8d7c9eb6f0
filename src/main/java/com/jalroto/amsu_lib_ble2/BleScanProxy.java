/*
 * Runs BLE scans through the Nordic scanner compatibility library and turns batched results into
 * device events and connection attempts. Each result whose name passes
 * BleUtil.isSupportBindByHardware becomes a BleDevice and is posted on the bus. If its name
 * matches BleMainProxy.BLE_CUR_CONNECT, a connect is started; otherwise, when CONNECT_IN_DB is
 * set, BleMainProxy is asked to auto-connect a stored record. Every attempt ends in
 * connectDevice(String), which checks the shared BLE_CONNECT_ING flag and issues the connect on
 * the Activity's UI thread.
 */
package com.jalroto.amsu_lib_ble2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.database.BleDeviceDataUtils;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.util.BleBusPostUtil;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

@SuppressLint("NewApi")
public class BleScanProxy {
    public final String TAG = BleScanProxy.class.getSimpleName();
    /**
     * Stored devices read at construction and reread before each bind-checking connect.
     */
    private Set<BleDevice> bleDevices;
    /**
     * Stays null when no BluetoothManager is available, and then startScanBle does nothing.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Used for runOnUiThread and to skip connecting once the Activity is finishing.
     */
    private Activity context;
    private BleDeviceDataUtils bleDeviceDataUtils;


    public BleScanProxy(Activity context, BleDeviceDataUtils bleDeviceDataUtils) {
        this.context = context;
        this.bleDeviceDataUtils = bleDeviceDataUtils;
        //初始化BLE
        BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        if (this.bleDeviceDataUtils != null) {
            bleDevices = this.bleDeviceDataUtils.getBleDeviceList();
        }
    }

    /**
     * Only batched results are handled, because the 1000 ms report delay set in startScanBle makes
     * the scanner deliver results in batches.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.e(TAG, "scan ble count=" + results.size());
            for (ScanResult result : results) {
                disposeScanReceive(result);
            }
        }
    };

    public void startScanBle() {
        // No-op when Bluetooth is missing or switched off; exceptions from the scanner are logged
        // and swallowed.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            try {
                BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
                // Non-legacy mode also reports extended advertisements; results are batched every
                // second in software, since hardware batching is off.
                ScanSettings settings = new ScanSettings.Builder()
                        .setLegacy(false)
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(1000L)
                        .setUseHardwareBatchingIfSupported(false).build();
                List<ScanFilter> filters = new ArrayList<>();
                // An empty filter matches every device; name filtering happens in
                // disposeScanReceive.
                filters.add(new ScanFilter.Builder().build());
                scanner.startScan(filters, settings, scanCallback);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, e.toString());
            }
        }
    }

    public void stopScanBle() {
        // Stops the one shared callback; unlike startScanBle, it does not check the adapter.
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        scanner.stopScan(scanCallback);
    }


    /**
     * 扫面到数据接收
     *
     * @param result
     */
    private void disposeScanReceive(ScanResult result) {
        // Any exception from a single result is logged, so one bad result does not stop the rest
        // of the batch.
        try {
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord != null) {
                BluetoothDevice device = result.getDevice();
                // The raw advertisement bytes are what BleUtil.getBindType reads the bind state
                // from.
                byte[] data = scanRecord.getBytes();
                int rssi = result.getRssi();
                String deviceName = device.getName();
                // Devices without an advertised name are ignored.
                if (!TextUtils.isEmpty(deviceName)) {
                    if (BleUtil.isSupportBindByHardware(deviceName)) {
                        String mac = device.getAddress();
                        //分析获取广播中的信息
                        StatusConstants.DeviceBindType bindType = BleUtil.getBindType(data);
                        // Every supported device is posted on the bus, whether or not it is then
                        // connected.
                        BleDevice bleDevice = createCurConnectDevice(device, rssi, bindType);
                        BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Device, bleDevice);
                        // The selection is matched by name here; the bind-checking path later also
                        // requires the MAC to match.
                        if (BleMainProxy.BLE_CUR_CONNECT != null && TextUtils.equals(BleMainProxy.BLE_CUR_CONNECT.getLEName(), deviceName)) {
                            if (BleMainProxy.BLE_CUR_CONNECT.type == 1 || BleMainProxy.BLE_CUR_CONNECT.type == 2) {
                                //如果记录的是AMSU_P  或 AMSU_E的设备则进行连接
                                connectDevice(mac, bindType);
                            } else {
                                //进行绑定连接
                                connectDevice(mac);
                            }
                        } else {
                            // Unselected devices go to the database auto-connect only when
                            // CONNECT_IN_DB is enabled.
                            if (BleConstants.CONNECT_IN_DB) {
                                BleMainProxy.getInstance().connectDBDevice(bleDevice);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "disposeScanReceive error:" + e.toString());
        }

    }

    /**
     * Derives the type from the name prefix: AMSU_P 1, AMSU_E 2, ETB 4, Mengii 6, ZK 7; any other
     * prefix keeps the default 1, so "ZK01" gives 7 and "XYZ" gives 1.
     */
    private BleDevice createCurConnectDevice(BluetoothDevice device, int rssi, StatusConstants.DeviceBindType bindType) {
        String name = device.getName();
        int type = 1;
        if (name.startsWith("AMSU_P")) {
            type = 1;
        } else if (name.startsWith("AMSU_E")) {
            type = 2;
        } else if (name.startsWith("ETB")) {
            type = 4;
        } else if (name.startsWith("Mengii")) {
            type = 6;
        } else if (name.startsWith("ZK")) {
            type = 7;
        }

        BleDevice bleDevice = new BleDevice(device.getAddress(), name, rssi, type);
        // disposeScanReceive has already passed this check before calling, so every scanned device
        // gets cloth type 5.
        if (BleUtil.isSupportBindByHardware(name)) {
            bleDevice.setClothDeviceType(5);
        }
        // Stores the bind type read from the advertisement as its numeric form.
        bleDevice.setBindType(BleUtil.getTypeByBind(bindType));
        return bleDevice;
    }


    /**
     * 连接当前选择的连接设备
     *
     * @param macAddress
     */
    private void connectDevice(final String macAddress, final StatusConstants.DeviceBindType bindType) {
        // Acts only while nothing is connected and a device is selected.
        if (!StatusConstants.BLE_CONNECT && BleMainProxy.BLE_CUR_CONNECT != null) {
            bleDevices = bleDeviceDataUtils.getBleDeviceList();
            // The scanned MAC must match the selection; the fresh bind type is then stored on it,
            // and only supported types go on to BleMainProxy.connectDevice, which also checks the
            // other-owner and bind-timeout cases.
            if (TextUtils.equals(macAddress, BleMainProxy.BLE_CUR_CONNECT.getMac())) {
                BleMainProxy.BLE_CUR_CONNECT.setBindType(BleUtil.getTypeByBind(bindType));
                if (BleUtil.deviceSupport(bindType)) {
                    BleMainProxy.getInstance().connectDevice(BleMainProxy.BLE_CUR_CONNECT);
                }
            }
        }
    }

    /**
     * 连接当前选择的连接设备
     *
     * @param macAddress
     */
    public void connectDevice(final String macAddress) {
        //保证一次只有一个在连接
        if (!StatusConstants.BLE_CONNECT_ING && context != null && !context.isFinishing()) {
            // The in-progress flag and the Activity state are checked before posting; the connect
            // itself runs on the UI thread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set before connecting; cleared here if the call returns false, otherwise
                    // later by the connectSuccess, connectError or connectTimeout callbacks.
                    StatusConstants.BLE_CONNECT_ING = true;
                    BleServiceProxy bleServiceProxy = BleServiceProxy.getInstance();
                    boolean isT = bleServiceProxy.connect(macAddress, false);
                    LogUtil.i(TAG, "开始连接 connect:" + isT);
                    if (!isT) {
                        StatusConstants.BLE_CONNECT_ING = false;
                    }
                }
            });
        }

    }



}
