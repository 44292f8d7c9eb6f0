/*
 * Wraps a bound BLE library service behind a shared proxy, forwarding connection events to a
 * BleCallbackImp and routing characteristic notifications, by the type of
 * BleMainProxy.BLE_CUR_CONNECT, to decoders that produce ECG sample arrays, summary entities and
 * measurement events for listeners and the event bus. After service discovery the ECG path enables
 * command-reply notifications, checks binding, then runs a setup chain of hardware version,
 * software version, model, user info, heart-rate zone and battery. In that chain a main-looper
 * Handler re-sends a step every 2000 ms until its reply sets a success flag and posts the next
 * step. The flags, step counters and stride time are shared by GATT callback threads, worker
 * threads, the Handler and timer tasks, and disconnect() clears the step flags and cancels the
 * timers. setBleService must run first, since the connection, send, read and notification methods
 * use mBleService.
 */
package com.jalroto.amsu_lib_ble2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BMIEvent;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.ETBEvent;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;
import com.jalroto.amsu_lib_ble2.entity.XYEvent;
import com.jalroto.amsu_lib_ble2.util.BaseDataUtil;
import com.jalroto.amsu_lib_ble2.util.BleBusPostUtil;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.DeviceCmdUtil;
import com.jalroto.amsu_lib_ble2.util.EcgFilterUtil_1;
import com.jalroto.amsu_lib_ble2.util.FileWriteHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.TimerTaskUtil;
import com.ble.api.DataUtil;
import com.ble.ble.BleCallBack;
import com.ble.ble.BleService;
import com.ble.ble.util.GattUtil;

import java.math.BigDecimal;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * getInstance() returns one lazily created shared proxy; all connection and setup state below
 * lives in that object's fields.
 */
public class BleServiceProxy {

    private final static String TAG = "BleServiceProxy";
    private final String CLOTH_CONNECTED_DROP_RECEIVER_DATA = "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
    private static BleServiceProxy mInstance = null;

    private final int CMD_INTERVAL_TIME = 500;  //指令下发间隔时间
    /**
     * Serializes notification enabling and ECG package decoding, so packages are decoded and
     * passed through the ECG filter one at a time.
     */
    private final Object _lockObj = new Object();
    private int mPreHeartRate = -2;       //上一次心率数据
    private boolean mIsDeviceDroped = true; //心跳带是否掉线
    private long mReceiveEcgDataTimeStamp = 0;  //记录接受的心电数据串时间戳
    private boolean mIsAllowSupplyData = true;  //是否允许补齐数据，默认允许补齐数据
    /**
     * Set to true by the ECG and synthesize-data handlers as soon as such a packet arrives; public
     * so callers can poll it.
     */
    public boolean hasSyntheticData = false;    // 是否有合成数据
    private BleService mBleService;
    /**
     * 滤波前的原始数据
     */
    private BleDataChangeListener beforeFilterbleDataChangeListener;
    /**
     * 滤波后的数据
     */
    private BleDataChangeListener afterFilterbleDataChangeListener;

    /**
     * Gates the one-time work done on a connection's first battery reply: opening the ECG and
     * synthesize channels, querying WiFi and announcing device info. It is set back to true on
     * disconnect, connect timeout and connection error.
     */
    private boolean isFirstLoadBattery = true;  //是否第一次加载电量
    private long cmdSendStart = 0;
    private BleCallbackImp bleCallbackImp;
    /**
     * Passed to the service as its decode setting and used as the encrypt flag of the two-argument
     * send.
     */
    private boolean mBleDataEncrypt; //数据是否是加密的
    /**
     * Both timers are cancelled in disconnect() so no polling outlives the connection.
     */
    private TimerTaskUtil mReadDeviceBatteryTaskUtil, modifyBleTaskUtil;    //读取设备电量、调整连接优先级

    /**
     * Takes the shared file writer and ECG filter instances that the ECG package handlers use.
     */
    public BleServiceProxy() {
        mFileWriteHelper = FileWriteHelper.getFileWriteHelper();
        mEcgFilterUtil = EcgFilterUtil_1.getInstance();
    }

    private FileWriteHelper mFileWriteHelper;
    private EcgFilterUtil_1 mEcgFilterUtil;

    /**
     * Creates the proxy on the first call and returns that same object on later calls.
     */
    public static BleServiceProxy getInstance() {
        if (null == mInstance)
            mInstance = new BleServiceProxy();

        return mInstance;
    }

    /**
     * The binder is cast to BleService.LocalBinder, so it must come from binding that service, or
     * a ClassCastException is thrown. The callback is removed from a previously held service
     * first, so a rebind does not leave it registered on the old service. Decode mode and connect
     * timeout are configured before initialize() is called.
     */
    public void setBleService(IBinder service, boolean isBleDataEncrypt, BleCallbackImp callback) {
        mBleDataEncrypt = isBleDataEncrypt;

        bleCallbackImp = callback;
        if (mBleService != null) {
            mBleService.removeBleCallBack(mBleCallBack);
        }
        // mBleCallBack is handed to the new service here, so connection and GATT events reach this
        // proxy from this point on.
        mBleService = ((BleService.LocalBinder) service).getService(mBleCallBack);
        mBleService.setDecode(mBleDataEncrypt);
        mBleService.setConnectTimeout(5000);

        mBleService.initialize();
    }

    /**
     * If no service is bound yet, only the field changes, and a later setBleService overwrites it
     * with its own argument.
     */
    public void setmBleDataEncrypt(boolean isBleDataEncrypt) {
        mBleDataEncrypt = isBleDataEncrypt;
        if (mBleService != null) {
            mBleService.setDecode(mBleDataEncrypt);
        }
    }

    //断开时回调，清除参数
    private void disconnect() {
        isFirstLoadBattery = true;//是否第一次加载电量
        if (mReadDeviceBatteryTaskUtil != null) {
            mReadDeviceBatteryTaskUtil.cancelTimerTask();
        }
        if (modifyBleTaskUtil != null) {
            modifyBleTaskUtil.cancelTimerTask();
        }
        isReadHardwareSucc = false;
        isReadSoftSucc = false;
        isReadModelwareSucc = false;
        isSendUserInfoSucc = false;
        isSendUserZoneSucc = false;
        isReadBattery = false;
    }

    /**
     * Work that sleeps, such as channel opening and read parsing, is moved to new threads rather
     * than run inside these callbacks.
     */
    private final BleCallBack mBleCallBack = new BleCallBack() {
        @Override
        public void onConnected(final String address) {
            LogUtil.i(TAG, "onConnected() - " + address);
            if (bleCallbackImp != null)
                bleCallbackImp.connectSuccess(address);
        }

        @Override
        public void onConnectTimeout(final String address) {
            LogUtil.e(TAG, "onConnectTimeout() - " + address);
            // Clearing the flag makes the next successful connection redo the first-battery setup.
            isFirstLoadBattery = true;
            if (bleCallbackImp != null)
                bleCallbackImp.connectTimeout(address);
        }

        @Override
        public void onConnectionError(final String address, int error, int newState) {
            LogUtil.e(TAG, "onConnectionError() - " + address + " error code: " + error + ", new state: " + newState);
            isFirstLoadBattery = true;
            if (bleCallbackImp != null)
                bleCallbackImp.connectError(address);
        }

        @Override
        public void onDisconnected(final String address) {
            LogUtil.e(TAG, "onDisconnected() - " + address);
            // State is reset before the GATT is closed and before the app callback runs, so a
            // reconnect started from bleCallbackImp.disconnect begins from clean flags.
            disconnect();
            mBleService.closeBluetoothGatt(address);
            if (bleCallbackImp != null)
                bleCallbackImp.disconnect(address);
        }

        @Override
        public void onServicesDiscovered(final String address) {
            Log.d(TAG, "连接成功，可数据交互");

            // Dispatch by device type: 1 and 2 go to openAmsuDataChannel, 3 to 5 to
            // openETBChannel, 6 to openBMIChannel, 7 to openXYChannel. Any other type, or a null
            // current device, opens nothing.
            if (BleMainProxy.BLE_CUR_CONNECT != null) {
                int type = BleMainProxy.BLE_CUR_CONNECT.type;
                if (type == 1) {//普通心电外设
                    // A new thread is used because openAmsuDataChannel sleeps 500 ms between
                    // enabling notifications and checking the binding.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            openAmsuDataChannel(address);
                        }
                    }).start();
                } else if (type == 2) {//v6外设
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            openAmsuDataChannel(address);
                        }
                    }).start();
                } else if (type == 3 || type == 4 || type == 5) {//血脂设备
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            openETBChannel(address);
                        }
                    }).start();
                } else if (BleMainProxy.BLE_CUR_CONNECT.type == 6) {//体脂秤
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            openBMIChannel(address);
                        }
                    }).start();
                } else if (BleMainProxy.BLE_CUR_CONNECT.type == 7) {//血压设备
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            openXYChannel(address);
                        }
                    }).start();
                }
            }
        }

        @Override
        public void onServicesUndiscovered(final String address, int status) {
            LogUtil.e(TAG, "onServicesUndiscovered() - " + address + ", status = " + status);
        }

        @Override
        public void onCharacteristicChanged(final String address, BluetoothGattCharacteristic ch) {

            // Notifications are parsed directly on the callback thread, unlike reads; the same
            // type table as in onServicesDiscovered picks the parser.
            if (BleMainProxy.BLE_CUR_CONNECT != null) {
                if (BleMainProxy.BLE_CUR_CONNECT.type == 1) {//普通心电外设
                    parseDeviceData(address, ch);
                } else if (BleMainProxy.BLE_CUR_CONNECT.type == 2) {//v6外设
                    parseV6DeviceData(address, ch);
                } else if (BleMainProxy.BLE_CUR_CONNECT.type == 3 || BleMainProxy.BLE_CUR_CONNECT.type == 4 || BleMainProxy.BLE_CUR_CONNECT.type == 5) {//血脂设备
                    parseETBData(address, ch);
                } else if (BleMainProxy.BLE_CUR_CONNECT.type == 7) {//血压设备
                    parseXYData(address, ch);
                } else if (BleMainProxy.BLE_CUR_CONNECT.type == 6) {//体脂秤
                    parseBMIData(address, ch);
                }
            }
        }

        @Override
        public void onCharacteristicRead(final String address, BluetoothGattCharacteristic ch, int status) {
            // Failed reads are dropped; for setup-chain reads the pending cmdHandler retry
            // re-sends the read after handlerCheckTime, because the step's flag stays false.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.i(TAG, "onCharacteristicRead() - " + address + ", " + ch.getUuid().toString() + "--len=" + ch.getValue().length + " [" + DataUtil.byteArrayToHex(ch.getValue()) + "]");
                // Parsing runs on a new thread because the first battery reply sleeps and opens
                // further channels.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        parseCharacteristicRead(address, ch);
                    }
                }).start();

            }
        }

        @Override
        public void onCharacteristicWrite(final String address, BluetoothGattCharacteristic ch, int status) {

        }

        @Override
        public void onRegRead(String address, String uuid, int value, int status) {

        }

        @Override
        public void onReadRemoteRssi(final String address, int rssi, int status) {

        }
    };

    /**
     * Counts consecutive V6 synthesize packets whose step count has not changed; at 3 the reported
     * step and stride drop to 0 and the count restarts.
     */
    private int stepIndex = 0;


    /**
     * Each flag records that one setup step got its reply, and the paired constant is the
     * Message.what cmdHandler uses for that step. Once a flag is set, that step's
     * self-rescheduling retry stops at its next run.
     */
    private boolean isReadHardwareSucc = false;
    private final int CMD_HARD_TYPE = 0;
    private boolean isReadSoftSucc = false;
    private final int CMD_SOFT_TYPE = 1;
    private boolean isReadModelwareSucc = false;
    private final int CMD_MODEL_TYPE = 2;
    private boolean isSendUserInfoSucc = false;
    private final int CMD_INFO_TYPE = 3;
    private boolean isSendUserZoneSucc = false;
    private final int CMD_ZONE_TYPE = 5;
    private boolean isReadBattery = false;
    private final int CMD_BATTERY_TYPE = 8;
    private final int CMD_ETB_TYPE = 9;

    /**
     * Runs on the main looper. A message sends one request and re-posts itself after
     * handlerCheckTime until parseCharacteristicRead or parseChannel3Data sets the matching flag
     * and posts the next step. Order: hardware, software, model, user info, zone, battery.
     */
    private Handler cmdHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The address and connection flag are read when the message is handled, not when it
            // was posted, so a queued retry follows the current device.
            String addr = StatusConstants.CUR_DEVICE_MAC;
            int what = msg.what;
            // With no current address or no connection the message is dropped and its retry loop
            // ends; the chain restarts from onServicesDiscovered on the next connection.
            if (TextUtils.isEmpty(addr) || !StatusConstants.BLE_CONNECT) {
                return;
            }
            if (what == CMD_HARD_TYPE) {//读硬件版本号
                // The flag is checked before sending, so a retry that was already queued when the
                // reply arrived does nothing.
                if (isReadHardwareSucc) return;
                boolean result = readCharacteristic(addr, BleConstants.READ_INFO_SER_UUID, BleConstants.READ_HARDINFO_CHAR_UUID);
                LogUtil.d(TAG, "cmdHandler硬件版本指令:" + result);
                cmdHandler.sendEmptyMessageDelayed(what, handlerCheckTime);
            } else if (what == CMD_SOFT_TYPE) {//读软件版本号
                if (isReadSoftSucc) return;
                boolean result = readCharacteristic(addr, BleConstants.READ_INFO_SER_UUID, BleConstants.READ_SOFTINFO_CHAR_UUID);
                LogUtil.d(TAG, "cmdHandler软件版本指令发送:" + result);
                cmdHandler.sendEmptyMessageDelayed(what, handlerCheckTime);
            } else if (what == CMD_MODEL_TYPE) {//读型号
                if (isReadModelwareSucc) return;
                boolean result = readCharacteristic(addr, BleConstants.READ_INFO_SER_UUID, BleConstants.READ_MODELINFO_CHAR_UUID);
                LogUtil.d(TAG, "cmdHandler_Model_Number指令发送:" + result);
                cmdHandler.sendEmptyMessageDelayed(what, handlerCheckTime);
            } else if (what == CMD_INFO_TYPE) {//设置用户的体征数据
                if (isSendUserInfoSucc) return;
                boolean result = DeviceCmdUtil.sendUserInfo(addr);
                LogUtil.d(TAG, "cmdHandler设置用户体征指令发送:" + result);
                cmdHandler.sendEmptyMessageDelayed(what, handlerCheckTime);
            } else if (what == CMD_ZONE_TYPE) {//设置心率区间
                if (isSendUserZoneSucc) return;
                boolean result = DeviceCmdUtil.sendHearDateZone(addr);
                LogUtil.d(TAG, "cmdHandler设置心率区间:" + result);
                cmdHandler.sendEmptyMessageDelayed(what, handlerCheckTime);
            } else if (what == CMD_BATTERY_TYPE) {//读电量
                if (isReadBattery) return;
                boolean result = readCharacteristic(addr, BleConstants.READ_BATTERY_SER_UUID, BleConstants.READ_BATTERY_CHAR_UUID);
                LogUtil.d(TAG, "cmdHandler定时器读取电量指令发送:" + result + "----time=" + System.currentTimeMillis());
                cmdHandler.sendEmptyMessageDelayed(what, handlerCheckTime);
            } else if (what == CMD_ETB_TYPE) {//血脂
                // Lipid result polling retries every 800 ms instead of handlerCheckTime and stops
                // once parseETBData sets isGetETBResult.
                if (isGetETBResult) return;

                boolean isSend = DeviceCmdUtil.sendETBResultCmd(addr);
                cmdHandler.sendEmptyMessageDelayed(CMD_ETB_TYPE, 800);
                Log.e(TAG, "CMD_ETB_TYPE=" + isSend);
            }

        }
    };
    /**
     * Retry delay in milliseconds for the setup-chain steps, as passed to sendEmptyMessageDelayed.
     */
    private int handlerCheckTime = 2000;

    /**
     * Cleared by openETBChannel before the first result request and set by parseETBData when a
     * complete 13-byte result has been decoded.
     */
    public boolean isGetETBResult = false;  //是否获得血脂结果

    /**
     * Incremented for each accepted 15-byte synthesize packet and reset to 0 when the battery
     * timer task runs, so it counts packets since the last battery poll.
     */
    public int dataComeIndex = 0;

    /**
     * =================血压、血脂、体脂秤需要处理部分===================
     **/

    //打开血脂设备
    private void openETBChannel(String mac) {
        // Runs on a worker thread. It waits 500 ms after enabling notifications before the first
        // result request, and CMD_ETB_TYPE then repeats the request every 800 ms until a result
        // arrives. If enabling fails, nothing is sent and no polling starts.
        try {
            boolean isSuccess = enableNotification(mac, BleConstants.ETB_SERVICE_UUID, BleConstants.ETB_NOTIFY_UUID);
            LogUtil.d(TAG, "血脂设备绑定前notify通道是否打开：" + isSuccess);
            if (isSuccess) {
                Thread.sleep(500);
                isGetETBResult = false;
                boolean isCmdSend = DeviceCmdUtil.sendETBResultCmd(mac);
                Log.e(TAG, "openETBChannel=" + isCmdSend);
                cmdHandler.sendEmptyMessageDelayed(CMD_ETB_TYPE, 800);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.toString());
        }
    }

    /**
     * Enables notifications on the same service and characteristic as openETBChannel and sends no
     * command; readings arrive through parseBMIData. The 200 ms sleep runs whether or not enabling
     * succeeded.
     */
    public void openBMIChannel(String mac) {
        try {
            boolean isSuccess = enableNotification(mac, BleConstants.ETB_SERVICE_UUID, BleConstants.ETB_NOTIFY_UUID,true);
            LogUtil.d(TAG, "体脂称设绑定前notify通道是否打开：" + isSuccess);
            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.toString());
        }
    }

    /**
     * Unlike openETBChannel, the request is sent once after the 500 ms sleep even if enabling
     * notifications failed, and no retry is scheduled.
     */
    public void openXYChannel(String mac) {
        try {
            boolean isSuccess = enableNotification(mac, BleConstants.XY_SERVICE_UUID, BleConstants.XY_NOTIFY_UUID,true);
            LogUtil.d(TAG, "血压设备设绑定前notify通道是否打开：" + isSuccess);
            Thread.sleep(500);
            boolean isCmdSend = DeviceCmdUtil.sendXYResultCmd(mac);
            Log.e(TAG,"openXYChannel="+isCmdSend);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.toString());
        }
    }

    /**
     * Enables notifications on DEVICE_CHAR_UUID_3, whose replies parseChannel3Data handles, so
     * bind and setup replies can be received. Unbound hardware: IN_BIND is set, a bind event with
     * 0 is posted and the bind command is written, and the setup chain is not started here. Bound
     * hardware: cmdSendStart is taken for the timing log and the chain starts at the hardware
     * read.
     */
    private void openAmsuDataChannel(String mac) {
        try {
            boolean isSuccess = enableNotification(mac, BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_3);
            LogUtil.d(TAG, "绑定前notify通道是否打开：" + isSuccess);
            if (isSuccess) {
                Thread.sleep(500);
                boolean isBinding = BleUtil.isBindingsByHardware();//检测硬件是否绑定
                LogUtil.d(TAG, "是否已绑定：" + isBinding);
                if (!isBinding) { //进入绑定
                    StatusConstants.IN_BIND = true;//正在绑定
                    BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Bind, 0, mac);

                    boolean isBingCmdSend = DeviceCmdUtil.bingDevice(mac);  //写入绑定数据
                    // The bind start time is recorded only when the bind write was actually
                    // issued.
                    if (isBingCmdSend) StatusConstants.BIND_START_TIME = System.currentTimeMillis();
                    LogUtil.d(TAG, "绑定指令发送：" + isBingCmdSend);
                } else {
                    cmdSendStart = System.currentTimeMillis();
                    cmdHandler.sendEmptyMessage(CMD_HARD_TYPE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.toString());
        }
    }

    /**
     * Called from the first battery reply. It enables notifications on DEVICE_CHAR_UUID_4 and
     * DEVICE_CHAR_UUID_6 among the service's notify characteristics, pausing 500 ms after each so
     * one characteristic's descriptor writes are not issued on top of the other's. On API 26 and
     * up it asks for high connection priority, then starts the priority timer. It returns false in
     * every path, and the caller here ignores the result.
     */
    public boolean openOtherChannel(BluetoothGatt gatt) {
        BluetoothGattService amsuService = gatt.getService(BleConstants.DEVICE_CHAR_UUID_1);
        if (amsuService != null) {
            List<BluetoothGattCharacteristic> mCharacteristic = amsuService.getCharacteristics();
            if (mCharacteristic != null && mCharacteristic.size() > 0) {
                for (BluetoothGattCharacteristic mChar : mCharacteristic) {
                    if ((mChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        UUID uuid = mChar.getUuid();
                        if (BleConstants.DEVICE_CHAR_UUID_4.equals(uuid) || BleConstants.DEVICE_CHAR_UUID_6.equals(uuid)) {
                            openChannel(gatt, mChar);
                            SystemClock.sleep(500);
                        }
                    }
                }
                // The priority request targets the GATT of StatusConstants.CUR_DEVICE_MAC looked
                // up from the service, not the gatt argument.
                if (Build.VERSION.SDK_INT >= 26){
                    if (StatusConstants.BLE_CONNECT) {
                        BluetoothGatt bluetoothGatt = mBleService.getBluetoothGatt(StatusConstants.CUR_DEVICE_MAC);
                        requestConnectionPriority(bluetoothGatt,BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    }
                }
                timeToModifyBle();
            }
        }
        return false;
    }

    /**
     * Schedules the same high-priority request through TimerTaskUtil with 7000; disconnect()
     * cancels this task through modifyBleTaskUtil.
     */
    private void timeToModifyBle(){
        modifyBleTaskUtil = new TimerTaskUtil();
        modifyBleTaskUtil.startTimeRiseTimerTask(7000, new TimerTask() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 26){
                    if (StatusConstants.BLE_CONNECT) {
                        BluetoothGatt bluetoothGatt = mBleService.getBluetoothGatt(StatusConstants.CUR_DEVICE_MAC);
                        requestConnectionPriority(bluetoothGatt,BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    }
                }
            }
        });
    }

    /**
     * Turns on local notification delivery, issues a read of the characteristic, then writes the
     * notify value, or the indicate value for indicate-only characteristics, into each non-null
     * descriptor. The write type is forced to WRITE_TYPE_DEFAULT around writeDescriptor and
     * restored afterwards, so later characteristic writes keep their own write type.
     */
    private void openChannel(BluetoothGatt gatt, BluetoothGattCharacteristic amsuDataChara) {
        boolean success = gatt.setCharacteristicNotification(amsuDataChara, true);
        Log.e(TAG,"uuid="+amsuDataChara.getUuid()+"====success="+success);
        gatt.readCharacteristic(amsuDataChara);

        if (success) {
            List<BluetoothGattDescriptor> lDescriptors = amsuDataChara.getDescriptors();
            for (BluetoothGattDescriptor cDescriptor : lDescriptors) {
                if (cDescriptor != null) {
                    // openOtherChannel passes only notify characteristics, so the indicate branch
                    // is reached only if openChannel is called from elsewhere.
                    if ((amsuDataChara.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        cDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else if ((amsuDataChara.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                        cDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    }
                    int org = amsuDataChara.getWriteType();
                    amsuDataChara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    gatt.writeDescriptor(cDescriptor); // 重要 开启通知
                    amsuDataChara.setWriteType(org);
                }
            }
        }
    }

    //特征读取成功的解析
    private void parseCharacteristicRead(final String mac, BluetoothGattCharacteristic ch) {
        // A setup read sets its flag first, which stops its pending retry, and then posts the next
        // step: the hardware reply posts the software read, the software reply the model read, the
        // model reply the user-info write.
        String resultStr = DataUtil.byteArrayToHex(ch.getValue());
        UUID uuid = ch.getUuid();

        if (uuid.equals(BleConstants.READ_SOFTINFO_CHAR_UUID)) {//软件版本号读取成功,然后去读取型号
            isReadSoftSucc = true;
            setDeviceInfo(resultStr, 1);
            cmdHandler.sendEmptyMessage(CMD_MODEL_TYPE);
        } else if (uuid.equals(BleConstants.READ_HARDINFO_CHAR_UUID)) {
            isReadHardwareSucc = true;
            setDeviceInfo(resultStr, 0);
            cmdHandler.sendEmptyMessage(CMD_SOFT_TYPE);
        } else if (uuid.equals(BleConstants.READ_MODELINFO_CHAR_UUID)) {   //型号指令读取
            isReadModelwareSucc = true;
            setDeviceInfo(resultStr, 2);
            cmdHandler.sendEmptyMessage(CMD_INFO_TYPE);
        } else if (uuid.equals(BleConstants.READ_BATTERY_CHAR_UUID)) {
            // The first battery reply of a connection finishes setup: it opens the ECG and
            // synthesize channels, waits 500 ms, queries WiFi, whose replies return through
            // parseChannel3Data, and then tells the app that device info is ready. Later replies
            // from the battery timer skip this block and only update the level.
            if (isFirstLoadBattery) {
                LogUtil.d(TAG, "最后指令:读取电量:接收成功");
                isFirstLoadBattery = false;

                isReadBattery = true;

                BluetoothGatt bluetoothGatt = mBleService.getBluetoothGatt(mac);
                if (bluetoothGatt != null){
                    openOtherChannel(bluetoothGatt);
                }

                // Leaves time for the descriptor writes from openOtherChannel before the WiFi
                // query is written.
                SystemClock.sleep(500);

                DeviceCmdUtil.queryWifi(mac);

                //通知上层App设备信息已读取
                BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_DEVICE_INFO, 1);
                LogUtil.d(TAG, "基础指令读取结束时间:" + (System.currentTimeMillis() - cmdSendStart));
            }
            // Expects a single-byte value: "4B" parses to 75, which getBattery turns into 80.
            int valInt = Integer.parseInt(resultStr, 16);
            StatusConstants.CUR_BATTERY_VALUE = getBattery(valInt);

            Log.e(TAG,"StatusConstants.CUR_BATTERY_VALUE="+StatusConstants.CUR_BATTERY_VALUE);
            BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_BatteryPercent, StatusConstants.CUR_BATTERY_VALUE);
        }
    }

    /**
     * Raises 11 to 99 to the next multiple of ten above the leading digit: 75 has leading digit 7,
     * plus 1 gives 80; 11 gives 20, 20 gives 30, 91 gives 100. Values of 100 and above clamp to
     * 100, and 10 and below clamp to 10.
     */
    private int getBattery(int val) {
        int batteryInt = val;
        if (batteryInt >= 100) {
            batteryInt = 100;
        } else if (batteryInt <= 10) {
            batteryInt = 10;
        } else {
            try {
                String valStr = String.valueOf(batteryInt);
                String tempStr = valStr.substring(0, 1);
                int first = Integer.parseInt(tempStr);
                first += 1;
                String result = first + "0";
                batteryInt = Integer.parseInt(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return batteryInt;
    }


    /**
     * v3-v5处理数据
     */
    private void parseDeviceData(String mac, BluetoothGattCharacteristic ch) {
        String resultStr = DataUtil.byteArrayToHex(ch.getValue());
        UUID uuid = ch.getUuid();
        if (uuid.equals(BleConstants.DEVICE_CHAR_UUID_4)) {
            dealWithOnePackageEcgData(mac, resultStr);
        } else if (uuid.equals(BleConstants.DEVICE_CHAR_UUID_6)) {
            dealSynthesizeData(ch.getValue());
        } else if (uuid.equals(BleConstants.DEVICE_CHAR_UUID_3)) {
            parseChannel3Data(resultStr, mac);
        }
    }

    /**
     * v6处理数据
     */
    private void parseV6DeviceData(String mac, BluetoothGattCharacteristic ch) {
        String resultStr = DataUtil.byteArrayToHex(ch.getValue());
        UUID uuid = ch.getUuid();
        if (uuid.equals(BleConstants.DEVICE_CHAR_UUID_4)) {
            dealWithOnePackageEcgDataV6(mac, resultStr);
        } else if (uuid.equals(BleConstants.DEVICE_CHAR_UUID_6)) {
            Log.w("V6 数据", resultStr);
            dealSynthesizeDataByV6(ch.getValue());
        } else if (uuid.equals(BleConstants.DEVICE_CHAR_UUID_3)) {
            parseChannel3Data(resultStr, mac);
        }
    }

    /**
     * 血压数据：8字节为实时数据，9字节为测量结果
     */
    private void parseXYData(String mac, BluetoothGattCharacteristic ch) {
        String resultStr = DataUtil.byteArrayToHex(ch.getValue());
        XYEvent xyEvent = new XYEvent();
        if (!TextUtils.isEmpty(resultStr)) {
            String[] array = resultStr.split(" ");
            if (array.length == 8) {
                xyEvent.type = 0;
                xyEvent.press = Integer.parseInt(array[4], 16) * 256+ Integer.parseInt(array[5], 16);
                xyEvent.heartbeat = Integer.parseInt(array[6], 16);
            } else if (array.length == 9) {
                xyEvent.type = 1;
                xyEvent.systolic = Integer.parseInt(array[4], 16);
                xyEvent.diastolic = Integer.parseInt(array[5], 16);
                xyEvent.pulse = Integer.parseInt(array[6], 16);
                xyEvent.heartAnomaly = Integer.parseInt(array[7], 16);
            }
        }
        EventBus.getDefault().post(xyEvent);
        Log.d(TAG, "parseXYData=" + xyEvent.toString());
    }

    /**
     * 血脂数据
     */
    private void parseETBData(String mac, BluetoothGattCharacteristic ch) {
        // Result frames are recognized by a three-byte prefix and must be 13 bytes long. Bytes 4
        // to 8 convert to the characters of the number, and byte 3 to a unit letter that selects
        // the type and conversion factor; for any other letter the type is left unset and the
        // value stays unscaled.
        String data = DataUtil.byteArrayToHex(ch.getValue());
        ch.getUuid();
        if (data.startsWith("7B 30 33")) {
            String[] array = data.split(" ");
            if (array.length == 13) {
                ETBEvent etbEvent = new ETBEvent();
                String result = "";
                for (int i = 4; i < 9; i++) {
                    result += BaseDataUtil.convertHexToString2(array[i]);
                }
                Log.d(TAG, "result=" + result);
                // Only one end is trimmed: ".5." loses its leading dot and "5." then parses as
                // 5.0.
                if (result.startsWith(".")) {
                    result = result.substring(1, result.length());
                } else if (result.endsWith(".")) {
                    result = result.substring(0, result.length() - 1);
                }
                float value = Float.parseFloat(result);
                String unit = BaseDataUtil.convertHexToString2(array[3]);
                if (TextUtils.equals(unit, "G")) {
                    etbEvent.type = 3;
                    value /= 18.0f;
                } else if (TextUtils.equals(unit, "C")) {
                    etbEvent.type = 4;
                    value /= 38.67f;
                } else if (TextUtils.equals(unit, "U")) {
                    etbEvent.type = 5;
                    value *= 59.5f;
                }
                BigDecimal bigDecimal = new BigDecimal(value);
                // Rounds to two decimals with HALF_DOWN, then the int cast truncates to one
                // decimal: 5.4678 becomes 5.47, times 10 is 54.7, cast to 54, giving 5.4.
                etbEvent.value = (int)(bigDecimal.setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue()*10)/10.f;
                Log.d(TAG, "parseETBData=" + etbEvent.toString());
                EventBus.getDefault().post(etbEvent);

                // Setting the flag and removing queued CMD_ETB_TYPE messages together stop the 800
                // ms poll. The off command is then sent, and its acknowledgement, matched by the
                // second prefix, is only logged.
                isGetETBResult = true;
                if (cmdHandler != null && cmdHandler.hasMessages(CMD_ETB_TYPE)) {
                    cmdHandler.removeMessages(CMD_ETB_TYPE);
                }

                DeviceCmdUtil.sendETBOffCmd(mac);
            }
        } else if (data.startsWith("7B 30 36")) {
            Log.d(TAG, "ETB OffAck=" + data);
        }
    }

    /**
     * 体脂秤数据
     */
    private void parseBMIData(String mac, BluetoothGattCharacteristic ch) {
        // Packets shorter than 6 bytes are ignored. Byte 2 picks the factor for the two-byte
        // fields (01 gives 0.1, 03 gives 0.05, anything else 0.1). Weight is (byte3 * 256 + byte4)
        // / 100, so 1C 84 = 7300 gives 73.0. Byte 5 = 01 with at least 8 bytes is a weighing
        // result and triggers sending user info to the scale; 02 with at least 20 bytes is the
        // advanced result, of which bfr goes into the event. A BMIEvent carrying the weight is
        // posted for any packet that passes the length check.
        String data = DataUtil.byteArrayToHex(ch.getValue());
        ch.getUuid();

        String[] array = data.split(" ");
        if (array.length < 6) {
            return;
        }
        BMIEvent bmiEvent = new BMIEvent();
        float koef = 0.1f;
        if (array[2].equals("01")){
            koef = 0.1f;
        }else if(array[2].equals("03")){
            koef = 0.05f;
        }
        float weight = (0.01f)*(Integer.parseInt(array[3], 16)*256+Integer.parseInt(array[4], 16));
        Log.e(TAG,"实时体重="+weight);
        bmiEvent.weight = weight;
        if (array[5].equals("01") && array.length >= 8){//体重脂肪结果
            float impedance = koef*(Integer.parseInt(array[6], 16)*256+Integer.parseInt(array[7], 16));

            boolean isSendSucc = DeviceCmdUtil.sendBMIUserInfoCmd(mac);
            Log.e(TAG,"体重="+weight+"--人体电阻="+impedance+"--isSendSucc="+isSendSucc);
        }else if(array[5].equals("02") && array.length >= 20){//高阶结果
            float bfr = koef*(Integer.parseInt(array[6], 16)*256+Integer.parseInt(array[7], 16));
            int bmi = Integer.parseInt(array[8], 16);
            int bmr = Integer.parseInt(array[9], 16)*256+Integer.parseInt(array[10], 16);
            int vfr = Integer.parseInt(array[11], 16)*256+Integer.parseInt(array[12], 16);

            int control = Integer.parseInt(array[13], 16);
            int ffr = Integer.parseInt(array[14], 16)*256+Integer.parseInt(array[15], 16);
            int mmr = Integer.parseInt(array[16], 16)*256+Integer.parseInt(array[17], 16);
            int aer = Integer.parseInt(array[18], 16);
            int visWhr = Integer.parseInt(array[19], 16);
            bmiEvent.bfr = bfr;
        }


        EventBus.getDefault().post(bmiEvent);
        Log.d(TAG, "parseBMIData=" + bmiEvent.toString());

    }

    /**
     * Holds the name from the name-query reply until the password reply arrives and disposeWifi
     * joins the two.
     */
    public String wifiName;

    /**
     * 05通道数据,指令接收成功
     */
    private void parseChannel3Data(String data, String mac) {
        if (data.startsWith("43 36 2B")) {//装置回执体征数据
            isSendUserInfoSucc = true;
            LogUtil.d(TAG, "设置用户体征成功");
            cmdHandler.sendEmptyMessage(CMD_ZONE_TYPE);
        } else if (data.startsWith("43 38 2B")) {//设置两个心率区间成功，去读电量
            LogUtil.d(TAG, "设置心率区间成功");
            isSendUserZoneSucc = true;
            cmdHandler.sendEmptyMessage(CMD_BATTERY_TYPE);
            checkDeviceBatteryTimerTask();
        } else if(data.startsWith("44 32 2B")){
            //设置wifi名称成功，然后去设置密码
            DeviceCmdUtil.setWifiPassword(mac, BleConstants.TEMP_WIFI_PWD);
            LogUtil.d(TAG, "设置WiFi名称成功");
        } else if (data.startsWith("44 34 2B")) {//设置wifi密码成功，然后查询wifi名称
            DeviceCmdUtil.queryWifi(mac);
        } else if (data.startsWith("44 33 2B")) {//wifi名称，然后查询密码
            wifiName = analysis(data);
            DeviceCmdUtil.queryWifiPwd(mac);
        } else if (data.startsWith("44 35 2B")) {//wifi密码
            disposeWifi(data);
        } else if (data.startsWith("41 31 2B")) {//设备信息
            BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.device_info, analysis(data));
        } else if (data.startsWith("41 37 2B 45 52 52")) {//绑定失败
            bindDeviceFail(mac);
        } else if (data.startsWith("41 37 2B 4F 4B") ||
                data.startsWith("41 37 2B 6F 6B")) {//绑定成功
            bindDeviceSuccess(mac);
        } else if (data.startsWith("41 3A")) {//删除设备绑定
            Log.e(TAG, "设备解除绑定：" + mac);
            BleMainProxy.getInstance().delDeviceInDB(mac);
        }
    }

    /**
     * 设备类型 0：硬件版本 1：软件版本 2:型号
     */
    private void setDeviceInfo(String volt, int type) {
        String result = BaseDataUtil.convertHexToString2(volt);
        BleDevice bleDevice = BleMainProxy.BLE_CUR_CONNECT;
        if (bleDevice != null) {
            switch (type) {
                case 0:
                    bleDevice.setHardWareVersion(result);
                    break;
                case 1:
                    bleDevice.setSoftWareVersion(result);
                    break;
                case 2:
                    bleDevice.setModelNumber(result);
                    BleMainProxy.getInstance().checkDeviceInDB();
                    break;
            }
        }
    }

    //设备绑定成功
    private void bindDeviceSuccess(String mac) {
        LogUtil.d(TAG, "绑定成功！");
        StatusConstants.IN_BIND = false;//绑定完成
        BleDevice bleDevice = BleMainProxy.BLE_CUR_CONNECT;
        if (bleDevice != null) {
            bleDevice.setBindType(BleUtil.getTypeByBind(StatusConstants.DeviceBindType.bindByPhone));
            if (bleCallbackImp != null)
                bleCallbackImp.saveBleDevice(bleDevice);//绑定成功后，保存设备
        }
        BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Bind, 1, mac);
    }

    //设备绑定失败
    private void bindDeviceFail(String mac) {
        StatusConstants.IN_BIND = false;//绑定结束
        BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Bind, 2, mac);
        LogUtil.d(TAG, "绑定失败！");
    }

    /**
     * 上一次的步数和步频，步数未变化时沿用，连续3次未变化后清零
     */
    private int lastStride, lastStep;
    /**
     * V6数据合成处理
     *
     * @param bg
     */
    private void dealSynthesizeDataByV6(byte[] bg) {
        try {
            String data = DataUtil.byteArrayToHex(bg);
            hasSyntheticData = true;

            String[] array = data.split(" ");
            SynthesizeEntity entity = new SynthesizeEntity();
            entity.hr = Integer.parseInt(array[0], 16);
            byte[] stepBytes = new byte[4];
            System.arraycopy(bg, 1, stepBytes, 0, 4);
            short step = BaseDataUtil.bytesToShort(stepBytes);
            if (step != StatusConstants.steps) {//当步数不一致的时候
                if (strideTime == 0 || StatusConstants.isChangerDevice) {//第一次 数据上一次时间为0
                    StatusConstants.steps = step;
                    StatusConstants.isChangerDevice = false;
                }
                if (step < StatusConstants.steps) {//步数清零 步数比原来的少
                    StatusConstants.steps = 0;
                }
                int val = step - StatusConstants.steps;

                StatusConstants.steps = step;
                //时间
                if (strideTime == 0) {
                    strideTime = System.currentTimeMillis();
                }
                long time = System.currentTimeMillis();
                long curTime = (time - strideTime) / 1000;

                entity.step = val;
                entity.time = (int) curTime;
                strideTime = time;
                // Integer division runs before Math.round: 10 steps in 7 s gives 600 / 7 = 85. Two
                // changes within the same second give curTime 0, which leaves stride unset while
                // strideTime still advances.
                if (0 != curTime)
                    entity.stride = Math.round((val * 60) / curTime);

                lastStride = entity.stride;
                lastStep = val;

                LogUtil.e(TAG, "05通道数据==" + "本次：" + step + "==上次：" + StatusConstants.steps + "==结余：" + val + "----time=" + curTime + "---stride=" + entity.stride);
                stepIndex = 0;
            } else {
                // With an unchanged count, the previous step and stride are repeated for two
                // packets; the third unchanged packet reports 0 and restarts the count.
                stepIndex += 1;
                if (stepIndex >= 3) {
                    lastStep = 0;
                    lastStride = 0;
                    entity.step = 0;
                    entity.stride = 0;
                    stepIndex = 0;
                } else {
                    entity.step = lastStep;
                    entity.stride = lastStride;
                }
            }
            entity.breathe = Integer.parseInt(array[5], 16);
            //sdnn
            int sdnn = parseIntData(array[6], array[7]);
            entity.sdnn = sdnn;
            //pnn50
            int pnn50 = parseIntData(array[8], array[9]);
            entity.pnn50 = pnn50;
            //rmssd
            int rmssd = parseIntData(array[10], array[11]);
            entity.rmssd = rmssd;

            BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Synthesize, entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 数据合成处理
     *
     * @param bg
     */
    private void dealSynthesizeData(byte[] bg) {
        if (bg == null || bg.length != 15) {
            return;
        }
        dataComeIndex++;
        String data = DataUtil.byteArrayToHex(bg);
        hasSyntheticData = true;

        String[] array = data.split(" ");
        SynthesizeEntity entity = new SynthesizeEntity();
        entity.hr = Integer.parseInt(array[0], 16);
        byte[] stepBytes = new byte[4];
        System.arraycopy(bg, 1, stepBytes, 0, 4);
        short step = BaseDataUtil.bytesToShort(stepBytes);
        if (step != StatusConstants.steps) {//当步数不一致的时候
            if (strideTime == 0 || StatusConstants.isChangerDevice) {//第一次 数据上一次时间为0
                StatusConstants.steps = step;
                StatusConstants.isChangerDevice = false;
            }
            if (step < StatusConstants.steps) {//步数清零 步数比原来的少
                StatusConstants.steps = 0;
            }
            int val = step - StatusConstants.steps;
            LogUtil.e(TAG, "05通道数据==" + "本次：" + step + "==上次：" + StatusConstants.steps + "==结余：" + val);

            StatusConstants.steps = step;
            //时间
            if (strideTime == 0) {
                strideTime = System.currentTimeMillis();
            }
            long time = System.currentTimeMillis();
            long curTime = (time - strideTime) / 1000;

            entity.step = val;
            entity.time = (int) curTime;
            strideTime = time;
            if (0 != curTime)
                entity.stride = Math.round((val * 60) / curTime);
        }
        entity.breathe = Integer.parseInt(array[5], 16);
        //sdnn
        int sdnn = parseIntData(array[6], array[7]);
        entity.sdnn = sdnn;
        //pnn50
        int pnn50 = parseIntData(array[8], array[9]);
        entity.pnn50 = pnn50;
        //rmssd
        int rmssd = parseIntData(array[10], array[11]);
        entity.rmssd = rmssd;
        //信号强度
        entity.singal = Integer.parseInt(array[12], 16);
        //温度
        int temp = parseIntData(array[13], array[14]);
        entity.temp = temp;

        BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Synthesize, entity);
    }

    // 低字节在前，高字节在后
    private int parseIntData(String low, String high) {
        int size = 0;
        try {
            int l = Integer.parseInt(low, 16);
            int h = Integer.parseInt(high, 16);
            if (h > 0) {
                size += h * 256;
            }
            size += l;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Shared by both synthesize decoders; 0 means no step change has been seen yet, and the next
     * change only sets the baseline.
     */
    private long strideTime = 0; //第一次数据来的时候请求当前时间，第二次可以进入计算频率


    //使用定时器去定时读取设备电量
    private void checkDeviceBatteryTimerTask() {
        if (mReadDeviceBatteryTaskUtil != null) {
            mReadDeviceBatteryTaskUtil.cancelTimerTask();
        }
        mReadDeviceBatteryTaskUtil = new TimerTaskUtil();
        mReadDeviceBatteryTaskUtil.startTimeRiseTimerTask(300 * 1000, new TimerTask() {
            @Override
            public void run() {
                if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
                    boolean result = readCharacteristic(StatusConstants.CUR_DEVICE_MAC, BleConstants.READ_BATTERY_SER_UUID, BleConstants.READ_BATTERY_CHAR_UUID);
                    LogUtil.d(TAG, "定时器读取电量指令发送:" + result + "----time=" + System.currentTimeMillis());
                }
                dataComeIndex = 0;
            }
        });
    }

    /**
     * Looks up the address's GATT and the characteristic through GattUtil and enables notification
     * under _lockObj. mBleService is used without a null check, so setBleService must have run.
     */
    public boolean enableNotification(String address, UUID serviceUUID,
                                      UUID characteristicUUID) {
        synchronized (_lockObj) {
            BluetoothGatt gatt = mBleService.getBluetoothGatt(address);
            BluetoothGattCharacteristic characteristic = GattUtil.getGattCharacteristic(gatt,
                    serviceUUID, characteristicUUID);
            return setCharacteristicNotification(gatt, characteristic, true);
        }
    }

    /**
     * Same as the three-argument form, with the enable flag passed through.
     */
    public boolean enableNotification(String address, UUID serviceUUID,
                                      UUID characteristicUUID,boolean isEnable) {
        synchronized (_lockObj) {
            BluetoothGatt gatt = mBleService.getBluetoothGatt(address);
            BluetoothGattCharacteristic characteristic = GattUtil.getGattCharacteristic(gatt,
                    serviceUUID, characteristicUUID);
            return setCharacteristicNotification(gatt, characteristic, isEnable);
        }
    }

    /**
     * Returns false when no service is bound; isReConnect goes to the library unchanged.
     */
    public boolean connect(final String address, boolean isReConnect) {
        if (mBleService != null) {
            return mBleService.connect(address, isReConnect);
        }
        return false;
    }

    public void disconnect(final String address) {
        if (mBleService != null) {
            mBleService.disconnect(address);
        }
    }

    public void refresh(final String address) {
        if (mBleService != null) {
            mBleService.disconnect(address);
        }
    }

    /**
     * Sends without naming a service or characteristic, encrypting according to the flag set by
     * setBleService or setmBleDataEncrypt.
     */
    public boolean send(final String address, final byte[] value) {
        if (mBleService != null) {
            return mBleService.send(address, value, mBleDataEncrypt);
        }
        return false;
    }

    public boolean send(final String address, UUID service, UUID characteristic, final byte[] value, boolean bleDataEncrypt) {
        if (mBleService != null) {
            BluetoothGatt bluetoothGatt = mBleService.getBluetoothGatt(address);
            BluetoothGattCharacteristic char1 = GattUtil.getGattCharacteristic(bluetoothGatt, service, characteristic);
            return mBleService.send(bluetoothGatt, char1, value, bleDataEncrypt);
        }
        return false;
    }

    /**
     * The hex text is converted to bytes with DataUtil.hexToByteArray before the write; otherwise
     * it behaves like the byte-array overload.
     */
    public boolean send(final String address, UUID service, UUID characteristic, final String value, boolean bleDataEncrypt) {
        if (mBleService != null) {
            byte[] mByte = DataUtil.hexToByteArray(value);
            BluetoothGatt bluetoothGatt = mBleService.getBluetoothGatt(address);
            BluetoothGattCharacteristic char1 = GattUtil.getGattCharacteristic(bluetoothGatt, service, characteristic);
            return mBleService.send(bluetoothGatt, char1, mByte, bleDataEncrypt);
        }
        return false;
    }

    /**
     * The result only says whether the read was issued; the value arrives later in
     * onCharacteristicRead, which is why the setup chain waits for flags instead of using this
     * return.
     */
    public boolean readCharacteristic(final String address, UUID service, UUID characteristic) {
        if (mBleService != null) {
            BluetoothGatt bluetoothGatt = mBleService.getBluetoothGatt(address);
            BluetoothGattCharacteristic char1 = GattUtil.getGattCharacteristic(bluetoothGatt, service, characteristic);
            return mBleService.read(bluetoothGatt, char1);
        }
        return false;
    }

    public boolean setCharacteristicNotification(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBleService != null) {
            return mBleService.setCharacteristicNotification(gatt, characteristic, enabled);
        }
        return false;
    }

    /**
     * Decodes a reply payload: byte 3 is read as a length, and bytes 4 onward are joined and
     * converted to text. A length above 16, or a reply of 3 bytes or fewer, yields "". The length
     * is only compared and does not cut the payload: with length 5 and 7 payload bytes, all 7 are
     * converted.
     */
    private String analysis(String syString) {
        String[] stringArray = syString.split(" ");
        StringBuilder stringBuilder = new StringBuilder();
        if (stringArray.length > 3) {
            int totalCount = Integer.parseInt(stringArray[3], 16);
            for (int i = 4; i < stringArray.length; i++) {
                stringBuilder.append(stringArray[i]);
            }
            if (totalCount <= 16) {
                return BaseDataUtil.convertHexToString(stringBuilder.toString());
            }
        }
        return "";
    }

    /**
     * Posts "" when both the name and the password are empty, otherwise "name,password". A name
     * that never arrived appears as "null" through string concatenation.
     */
    private void disposeWifi(String data) {
        String name = analysis(data);
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(wifiName)) {
            LogUtil.d(TAG, "wifi empty");
            BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Offline_WIFI_Data, "");
        } else {
            String wifiInfo = wifiName + "," + name;
            LogUtil.d(TAG, "wifi=====" + wifiInfo);
            BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Offline_WIFI_Data, wifiInfo);

        }
    }

    /*
     * 处理4（数据通道）返回的数据，形成完整的10个数据包
     *
     * @param data 4通道返回的数据
     */
    private void dealWithOnePackageEcgData(String mac, String data) {
        if (!TextUtils.isEmpty(data)) {
            synchronized (_lockObj) {
                hasSyntheticData = true;

                String[] array = data.split(" ");
                int[] intArray = new int[10];
                // Half the byte count, capped at ten: a 20-byte packet fills all ten samples, and
                // a 21st byte is ignored.
                int count = Math.min(array.length / 2, intArray.length);
                for (int i = 0; i < count; i++) {
                    int index = i * 2;
                    String hexString = array[index + 1] + array[index];
                    int value = Integer.parseInt(hexString, 16);
                    value = (short) value;
                    intArray[i] = value;
                }
                int[] afterFilterArray = new int[intArray.length];
                for (int i = 0; i < afterFilterArray.length; i++) {
                    int hpFrqValue = 150;
                    int process = mEcgFilterUtil.miniEcgFilterLp(hpFrqValue, intArray[i]);
                    process = mEcgFilterUtil.miniEcgFilterHp(hpFrqValue, process);
                    afterFilterArray[i] = process;
                }
                if (afterFilterbleDataChangeListener != null) {
                    afterFilterbleDataChangeListener.onBleDataChange(afterFilterArray);
                }

                mFileWriteHelper.writeEcgDataToFile(intArray);
            }
        }
    }

    /**
     * Same pipeline as dealWithOnePackageEcgData, but each pair is read high byte first: "12 34"
     * gives 0x1234.
     */
    private void dealWithOnePackageEcgDataV6(String mac, String data) {
        if (!TextUtils.isEmpty(data)) {
            synchronized (_lockObj) {
                hasSyntheticData = true;

                String[] array = data.split(" ");
                int[] intArray = new int[10];
                int count = Math.min(array.length / 2, intArray.length);
                for (int i = 0; i < count; i++) {
                    int index = i * 2;
                    String hexString = array[index] + array[index + 1];
                    int value = Integer.parseInt(hexString, 16);
                    value = (short) value;
                    intArray[i] = value;
                }
                int[] afterFilterArray = new int[intArray.length];
                for (int i = 0; i < afterFilterArray.length; i++) {
                    int hpFrqValue = 150;
                    int process = mEcgFilterUtil.miniEcgFilterLp(hpFrqValue, intArray[i]);
                    process = mEcgFilterUtil.miniEcgFilterHp(hpFrqValue, process);
                    afterFilterArray[i] = process;
                }
                if (afterFilterbleDataChangeListener != null) {
                    afterFilterbleDataChangeListener.onBleDataChange(afterFilterArray);
                }

                mFileWriteHelper.writeEcgDataToFile(intArray);
            }
        }
    }

    private void postEcgDataOnBus(StatusConstants.MsgEventType type, int[] dataArray) {
        MessageEvent messageEvent = new MessageEvent();
        messageEvent.messageType = type;
        messageEvent.dataArray = dataArray;
    }

    public void setBeforeFilterbleDataChangeListener(BleDataChangeListener beforeFilterbleDataChangeListener) {
        this.beforeFilterbleDataChangeListener = beforeFilterbleDataChangeListener;
    }

    public void setAfterFilterbleDataChangeListener(BleDataChangeListener afterFilterbleDataChangeListener) {
        this.afterFilterbleDataChangeListener = afterFilterbleDataChangeListener;
    }

    /**
     * Receives ten-sample arrays from the ECG handlers, called on the notification callback thread
     * while _lockObj is held.
     */
    public interface BleDataChangeListener {
        void onBleDataChange(int[] dataArray);
    }


    /**
     * A null gatt is ignored; the platform's boolean only says whether the request was accepted,
     * and it is just logged.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void requestConnectionPriority(BluetoothGatt gatt, int connectionPriority) {
        if (gatt != null) {
            boolean result = gatt.requestConnectionPriority(connectionPriority);
            Log.e(TAG," requestConnectionPriority : " + result);
        }

    }

    /**
     * 开启心电数据存储到文件
     * @param eFileNameString  第一个文件名，为空时自动生成
     * @param afileNameString  第二个文件名，为空时自动生成
     * @return {eFileNameString,afileNameString}
     */
    public String[] startRecording(String eFileNameString, String afileNameString){
        if (TextUtils.isEmpty(eFileNameString)){
            eFileNameString = FileWriteHelper.getClolthDeviceLocalFileName(1);
        }
        if (TextUtils.isEmpty(afileNameString)){
            afileNameString = FileWriteHelper.getClolthDeviceLocalFileName(2);
        }
        FileWriteHelper.getFileWriteHelper().startRecordingToFile(eFileNameString,afileNameString,true);
        return new String[]{eFileNameString,afileNameString};
    }

    /**
     * 开启心电数据存储到文件，使用自动生成的文件名
     * @return 第一个文件名
     */
    public String startRecording(){
        String eFileNameString = FileWriteHelper.getClolthDeviceLocalFileName(1);
        String afileNameString = FileWriteHelper.getClolthDeviceLocalFileName(2);
        startRecording(eFileNameString,afileNameString);
        return eFileNameString;
    }

    /**
     * 停止心电数据存储到文件
     * @return {eFileNameString,afileNameString}
     */
    public String[] stopRecording(){
        return  FileWriteHelper.getFileWriteHelper().stopRecordingToFileAndGetEcgFileName();
    }

    /**
     * Disconnects whatever address StatusConstants.CUR_DEVICE_MAC holds at the time of the call.
     */
    public void deviceUpdateDisconnect(){
        disconnect(StatusConstants.CUR_DEVICE_MAC);
    }

    public interface  OnOfflineDeviceRAMListener{
        void onRAMListener(int deviceRAM,int totalEcgCount,int currentIndex);
    }
}
