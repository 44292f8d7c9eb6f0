/*
 * Coordinates the BLE workflow from one lazily created instance. init binds the BleService, builds
 * a BleScanProxy, starts scanning and registers a receiver for minute ticks and Bluetooth on/off
 * changes. Connection state lives in static StatusConstants flags plus BLE_CUR_CONNECT. The scan
 * proxy, the callback and the public connect and disconnect methods all read and write that state.
 * The anonymous BleCallbackImp reaches BleServiceProxy when the service binds, so connection
 * outcomes come back here to update flags, post bus events and stop or restart scanning. Most
 * methods assume init has run, because the context, scan proxy and database helper are set only
 * there.
 */
package com.jalroto.amsu_lib_ble2;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.database.BleDeviceDataUtils;
import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.BleBusPostUtil;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.ble.ble.BleService;

import java.util.List;
import java.util.Set;

public class BleMainProxy {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static BleMainProxy mInstance;
    public final String TAG = BleMainProxy.class.getSimpleName();
    /**
     * Device selected for connection, shared with BleScanProxy, which compares scanned names and
     * MACs against it; cleared when a connect is rejected, when a database-started attempt errors,
     * or when the record is deleted.
     */
    public static BleDevice BLE_CUR_CONNECT;
    /**
     * True when the current attempt came from a stored record through connectDBDevice;
     * connectError uses it to decide whether to drop BLE_CUR_CONNECT.
     */
    private boolean isConnectInDB = false;
    private Context context;
    private BleDeviceDataUtils bleDeviceDataUtils;
    private Set<BleDevice> bleDevices;
    private BleScanProxy bleScanProxy;
    private BleServiceProxy bleServiceProxy;

    /**
     * Handed to BleServiceProxy in onServiceConnected, so the service reports connection outcomes
     * through these methods.
     */
    private BleCallbackImp bleCallbackImp = new BleCallbackImp() {
        @Override
        public void connectSuccess(String connectionAddress) {
            // Records the connected MAC and clears the in-progress flag, which
            // BleScanProxy.connectDevice checks before starting any new attempt.
            StatusConstants.CUR_DEVICE_MAC = connectionAddress;
            StatusConstants.BLE_CONNECT = true;
            StatusConstants.BLE_CONNECT_ING = false;

            BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Connect, 1, connectionAddress);
            // Posts a connect event with status 1, then stops scanning while a device is
            // connected.
            bleScanProxy.stopScanBle();

        }

        @Override
        public void disconnect(String connectionAddress) {
            // Resets the flags and notifies listeners, then rescans so the still-selected device
            // can be matched and reconnected from scan results.
            bleDisconnected(connectionAddress);
            //重新扫描
            bleScanProxy.startScanBle();
        }

        @Override
        public void connectError(String connectionAddress) {
            // Clearing the flag lets a later attempt start; only a database-started attempt
            // forgets the selection, so a user-chosen device stays selected and is retried on its
            // next scan match.
            StatusConstants.BLE_CONNECT_ING = false;
            if (isConnectInDB) {
                BLE_CUR_CONNECT = null;
            }

        }


        @Override
        public void connectTimeout(String connectionAddress) {
            // Only the in-progress flag is cleared; BLE_CUR_CONNECT is kept, so the device is
            // retried when scanned again.
            StatusConstants.BLE_CONNECT_ING = false;
        }

        @Override
        public void saveBleDevice(BleDevice bleDevice) {
            // Fetches the helper lazily in case init could not obtain one.
            if (bleDeviceDataUtils == null) {
                bleDeviceDataUtils = BleDeviceDataUtils.getInstance(context);

            }

            if (bleDeviceDataUtils != null && bleDevice != null) {
                bleDeviceDataUtils.saveBleDevice(bleDevice);
            }
        }
    };

    public static BleMainProxy getInstance() {
        if (mInstance == null) {
            mInstance = new BleMainProxy();
        }
        return mInstance;
    }

    /**
     * Takes an Activity because BleScanProxy needs runOnUiThread and isFinishing; call it once
     * before scanning or connecting.
     */
    public void init(Activity context, BleConfiguration bleConfiguration) {
        this.context = context;
        BleConstants.bleConfiguration = bleConfiguration;
        bleDeviceDataUtils = BleDeviceDataUtils.getInstance(context);
        if (bleDeviceDataUtils != null) {
            // Loads the stored devices so that getBleDeviceList on the next line returns them.
            bleDeviceDataUtils.findAllBleDevice();
            bleDevices = bleDeviceDataUtils.getBleDeviceList();
        }
        bleServiceProxy = BleServiceProxy.getInstance();
        //绑定ble,用于数据回调和连接设置.
        Intent bleServiceIntent = new Intent(context, BleService.class);
        // Binding is asynchronous: the binder reaches BleServiceProxy only later, in
        // onServiceConnected.
        context.bindService(bleServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        //并且开始扫描.

        //查询本地数据库
        bleScanProxy = new BleScanProxy(context, bleDeviceDataUtils);

        // Scanning starts at once; startScanBle does nothing if Bluetooth is off, and the STATE_ON
        // branch of the receiver starts it later.
        bleScanProxy.startScanBle();


        //注册广播监听ble状态
        IntentFilter filter = new IntentFilter();
        // Minute ticks drive the service liveness check; adapter state changes drive scan start
        // and stop.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);

        LogUtil.d(TAG, "init BleMainProxy");
    }

    public Context getMainContext() {
        return context;
    }

    //检测服务是否启动，断开的时候重新绑定服务
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // The framework calls this on the main thread for each registered action; other actions
        // and a null action are ignored.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(Intent.ACTION_TIME_TICK)) {
                    Log.i(TAG, "Intent.ACTION_TIME_TICK");
                    isRestartService(context);
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) { //监听ble的开关状态
                    // The default 0 matches neither STATE_ON nor STATE_OFF, so an intent without
                    // the extra does nothing.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            Log.i(TAG, "STATE_ON");
                            // Scanning resumes only when no device is connected.
                            if (!StatusConstants.BLE_CONNECT) {
                                bleScanProxy.startScanBle();
                            }
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Log.i(TAG, "STATE_OFF");
                            // When Bluetooth goes off, only an active connection is torn down,
                            // through the same path as a remote disconnect.
                            if (StatusConstants.BLE_CONNECT) {
                                bleScanProxy.stopScanBle();
                                bleDisconnected(StatusConstants.CUR_DEVICE_MAC);
                            }
                            break;
                    }
                }
            }
        }
    };
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //断开连接后
            LogUtil.i(TAG, "onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //连接后
            LogUtil.i(TAG, "onServiceConnected");
            // True only when a device is already selected and its name starts with "BLE"; with no
            // selection, as on a first bind, false is passed.
            boolean isAmsu_ble = BLE_CUR_CONNECT != null && BLE_CUR_CONNECT.getLEName() != null && BLE_CUR_CONNECT.getLEName().startsWith("BLE");
            bleServiceProxy.setBleService(service, isAmsu_ble, bleCallbackImp);
        }
    };

    /**
     * Runs on each minute tick: if BleService is no longer running, it resets connection state,
     * rescans and rebinds, so onServiceConnected hands a fresh binder to BleServiceProxy.
     */
    private void isRestartService(Context context) {
        try {
            boolean isServiceStart = isServiceExisted(context);
            LogUtil.d(TAG, "service is live:" + isServiceStart);
            if (!isServiceStart) {
                bleDisconnected(StatusConstants.CUR_DEVICE_MAC);
                bleScanProxy.startScanBle();
                Intent bleServiceIntent = new Intent(context, BleService.class);
                context.bindService(bleServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private boolean isServiceExisted(Context context) {
        ActivityManager manager;
        try {
            manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE removes the cap on how many running services are returned.
            List<ActivityManager.RunningServiceInfo> runningService = manager.getRunningServices(Integer.MAX_VALUE);
            for (int i = 0; i < runningService.size(); i++) {
                // Matches by the fully qualified class name of the bound service.
                if (runningService.get(i).service.getClassName().equals("com.ble.ble.BleService")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.toString());
        }
        // Any exception also ends here, and isRestartService then treats the service as stopped
        // and rebinds.
        return false;
    }

    /**
     * Undoes init: stops scanning, disconnects an active device, then unbinds and unregisters.
     * Call it once per init, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    public void unBindAll() {
        if (context != null) {
            bleScanProxy.stopScanBle();
            if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
                BleServiceProxy.getInstance().disconnect(StatusConstants.CUR_DEVICE_MAC);
            }
            context.unbindService(mServiceConnection);
            context.unregisterReceiver(receiver);
        }
    }


    public void scanBle() {
        if (bleScanProxy != null) {
            bleScanProxy.startScanBle();
        }
    }

    public void stopScanBle() {
        if (bleScanProxy != null) {
            bleScanProxy.stopScanBle();
        }
    }


    /**
     * Auto-connect path called by BleScanProxy when CONNECT_IN_DB is set. It acts only while
     * nothing is connected and nothing is selected. It looks for a stored record with the scanned
     * MAC whose bind type is supported and equals the scanned one.
     */
    public void connectDBDevice(BleDevice bleDevice) {
        if (!StatusConstants.BLE_CONNECT) {
            if (BLE_CUR_CONNECT == null) {
                // Rereads the stored list so records saved since init are included.
                bleDevices = bleDeviceDataUtils.getBleDeviceList();
                if (bleDevices != null && bleDevices.size() > 0) {
                    for (BleDevice device : bleDevices) {
                        String macAddress = bleDevice.getMac();
                        StatusConstants.DeviceBindType bindType = BleUtil.getBindByType(bleDevice.getBindType());
                        StatusConstants.DeviceBindType v2BindType = BleUtil.getBindByType(device.getBindType());
                        boolean isSame = TextUtils.equals(device.getMac(), macAddress);
                        if (isSame && BleUtil.deviceSupport(v2BindType) && bindType == v2BindType) {
                            // Type 2 marks AMSU_E and 1 marks AMSU_P; BleScanProxy sends a
                            // selection with either type through its bind-checking connect path.
                            if (device.getLEName().startsWith("AMSU_E")) {
                                device.type = 2;//AMSU_E
                            } else if (device.getLEName().startsWith("AMSU_P")) {
                                device.type = 1;//AMSU_P
                            }
                            // Marks the attempt as database-started, so connectError will clear
                            // this selection.
                            isConnectInDB = true;
                            BLE_CUR_CONNECT = device;
                            bleScanProxy.connectDevice(macAddress);
                            // The first matching record wins.
                            break;
                        }
                    }
                }
            }
        }

    }


    /**
     * 设备绑定
     */

    public void connectDevice(BleDevice bleDevice) {
        // Any active connection is dropped first, even when the new device is then rejected.
        if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
            BleServiceProxy.getInstance().disconnect(StatusConstants.CUR_DEVICE_MAC);
        }
        if (bleDevice != null) {
            // Selected before the checks, so each rejecting branch below clears it again.
            BLE_CUR_CONNECT = bleDevice;
            String lerName = bleDevice.getLEName();
            String macAddress = bleDevice.getMac();
            StatusConstants.DeviceBindType v2BindType = BleUtil.getBindByType(bleDevice.getBindType());
            // A device bound by someone else is refused: state is cleared, a toast is shown, a
            // bind event with status 4 is posted and the link is dropped.
            if (v2BindType == StatusConstants.DeviceBindType.bindByOther) {
                Log.e(TAG, "设备已经被其他人绑定：" + lerName);
                BLE_CUR_CONNECT = null;
                StatusConstants.BLE_CONNECT = false;
                StatusConstants.CUR_DEVICE_MAC = "";
                AppToastUtil.showShortToast(context, context.getString(R.string.device_hint));
                BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Bind,
                        4, macAddress);//绑定设备的绑定状态
                BleServiceProxy.getInstance().disconnect(macAddress);
            } else if (StatusConstants.IN_BIND && (System.currentTimeMillis() - StatusConstants.BIND_START_TIME) > 30 * 1000) {
                //设备绑定中、开始绑定超过30秒
                Log.e(TAG, "设备绑定超时：" + lerName);
                // Reached when a bind started over 30 seconds ago: a BIND_START_TIME of 10000 ms
                // with the clock at 45000 ms gives 35000 > 30000, so the attempt is dropped,
                // connect status 2 is posted and the timer is reset to 0.
                BLE_CUR_CONNECT = null;
                StatusConstants.BLE_CONNECT = false;
                StatusConstants.CUR_DEVICE_MAC = "";
                BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Connect,
                        2, macAddress);
                StatusConstants.BIND_START_TIME = 0;
            } else {
                // Only supported or unbound devices are connected; isConnectInDB false marks this
                // attempt as user-started, so connectError keeps the selection.
                if (BleUtil.deviceSupport(v2BindType) || v2BindType == StatusConstants.DeviceBindType.bindByNO) {
                    isConnectInDB = false;
                    bleScanProxy.connectDevice(macAddress);
                } else {
                    BLE_CUR_CONNECT = null;
                }
            }
        }
    }

    /**
     * 断开当前设备后连接指定mac的设备
     *
     * @param macAddress
     */
    public void connectOtherDevice(String macAddress) {
        // Connects by MAC alone; BLE_CUR_CONNECT and the bind checks are not touched.
        if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
            BleServiceProxy.getInstance().disconnect(StatusConstants.CUR_DEVICE_MAC);
        }
        if (!TextUtils.isEmpty(macAddress) && bleScanProxy != null) {
            bleScanProxy.connectDevice(macAddress);
        }

    }

    /**
     * 重连设备
     */
    public void reConnectDevice() {
        // Blocks the calling thread for 2 seconds between disconnect and reconnect; the
        // in-progress flag is cleared because BleScanProxy.connectDevice ignores calls while it is
        // set.
        if (!TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
            try {
                BleServiceProxy.getInstance().disconnect(StatusConstants.CUR_DEVICE_MAC);
                Thread.sleep(2000);
                isConnectInDB = false;
                StatusConstants.BLE_CONNECT_ING = false;
                bleScanProxy.connectDevice(StatusConstants.CUR_DEVICE_MAC);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "reConnectDevice:" + e.toString());
            }
        }
    }


    /**
     * 注销设备
     */
    public void disconnectDevice() {
        // Acts only when a device is connected and its MAC is known.
        if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
            getInstance().bleDisconnected(StatusConstants.CUR_DEVICE_MAC);
        }
    }


    //断开连接
    public void bleDisconnected(String macAddress) {
        // Flags are cleared before the service call, so state resets even if the disconnect
        // throws; callers passing StatusConstants.CUR_DEVICE_MAC still hand over the old value,
        // since the argument is evaluated before this line clears it.
        StatusConstants.CUR_DEVICE_MAC = "";
        StatusConstants.BLE_CONNECT = false;
        StatusConstants.BLE_CONNECT_ING = false;
        try {
            BleServiceProxy.getInstance().disconnect(macAddress);
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            e.printStackTrace();
        }
        // Status 0 is posted on every call.
        BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Connect,
                0, macAddress);
    }

    /**
     * 删除数据库中BLE_CUR_CONNECT保存的数据
     * macAddress:当前设备的
     */

    public void delDeviceInDB(String macAddress) {

        // Deletes the record of BLE_CUR_CONNECT, not one looked up by macAddress, which only
        // labels the release event; it does not drop the radio link.
        if (BLE_CUR_CONNECT != null) {
            bleDeviceDataUtils.deleteBleDevice(BLE_CUR_CONNECT);
            BLE_CUR_CONNECT = null;
            StatusConstants.BLE_CONNECT = false;
            StatusConstants.CUR_DEVICE_MAC = "";
            // The stored Wi-Fi name and password are blanked together with the device record.
            SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY, "");
            SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_PWD_KEY, "");
            BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_RELEASE, macAddress);

        }
    }

    public void checkDeviceInDB() {
        // Does nothing when no device is selected.
        if (BLE_CUR_CONNECT != null) {
            if (bleDeviceDataUtils == null) {
                bleDeviceDataUtils = BleDeviceDataUtils.getInstance(context);
            }
            if (bleDeviceDataUtils != null) {
                bleDeviceDataUtils.checkBleInDB(BLE_CUR_CONNECT);
            }
        }
    }
}
