/*
 * Runs a device firmware update screen. It reads from the launching Intent whether an update
 * exists, plus the target version, the package URL and a remark. On the update button it downloads
 * a zip, sends a command over the current BLE connection, rescans for the device under one of two
 * name prefixes, and hands the zip to the Nordic DFU service. Download progress and DFU progress
 * share one progress bar and percent label. The scan callback reads mLocalSavePath, which is
 * written before the download, and isConnecting makes sure only one DFU is started per scan. On
 * success or failure the screen swaps back to the first layout and the button is rebound to close
 * it.
 */
package com.alberia.hs.ui.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.service.DfuService;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.RunUtil;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.filedownload.FileDownloadUtil;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 固件升级
 */
public class DeviceUpdateAct extends BaseAct implements View.OnClickListener, FileDownloadUtil.OnDownloadListener {
    private final String TAG = "DeviceUpdateAct";
    private View backBtn;
    private View layout1;
    private View layout2;
    private TextView tvMsg1;
    private TextView tvMsg2;
    private TextView tvTips1;
    private TextView tvTips2;
    private TextView tvUpdate;
    private ProgressBar deviceUpdateProgressPb;
    private TextView deviceUpdateProgressTv;
    /**
     * Taken from the Intent in initData; when false the update button stays disabled and grey.
     */
    private boolean isNeedUpdate = false;
    /**
     * Target version string, shown in the prompt and stored on the connected device record after a
     * successful update.
     */
    private String newFirmware;
    /**
     * Remote package location, turned into a server path by RunUtil.splitFilePath before
     * downloading.
     */
    private String newFirmwarePath;
    /**
     * Set by downLoadAppAndShowProgressNotify before the download starts, then read by the scan
     * callback as the zip passed to DFU.
     */
    private String mLocalSavePath;
    private String remark;
    /**
     * When the qiangzhi extra is true the back button is hidden, so the screen closes only through
     * the result button.
     */
    private boolean qiangzhi;
    /**
     * Set true on the first matching scan result and cleared on DFU completion, abort or error, so
     * later scan hits cannot start a second DFU.
     */
    private boolean isConnecting = false; //是否正在重新连接
    private FileDownloadUtil fileDownloadUtil;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_device_update);
        initView();
        initData();

    }


    /**
     * 初始化View
     */
    private void initView() {
        layout1 = findViewById(R.id.layout1);
        layout2 = findViewById(R.id.layout2);
        tvMsg1 = (TextView) findViewById(R.id.tv_msg_1);
        tvMsg2 = (TextView) findViewById(R.id.tv_msg_2);
        deviceUpdateProgressPb = (ProgressBar) findViewById(R.id.pb_record);
        deviceUpdateProgressTv = (TextView) findViewById(R.id.pb_text);
        tvTips1 = (TextView) findViewById(R.id.tv_tips_title);
        tvTips2 = (TextView) findViewById(R.id.tv_tips_content);
        backBtn = findViewById(R.id.btn_back);
        backBtn.setOnClickListener(this);
        tvUpdate = (TextView) findViewById(R.id.tv_release);
        tvUpdate.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Registration here is paired with unregister calls in onDestroy; both EventBus and the
        // DFU listener must be released there.
        EventBus.getDefault().register(this);
        // Must run before any startUpload call, because startUpload throws when no service class
        // is set.
        this.setDfuService(DfuService.class);
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
        fileDownloadUtil = new FileDownloadUtil(this);

        isNeedUpdate = getIntent().getBooleanExtra("isNeedUpdate", false);
        qiangzhi = getIntent().getBooleanExtra("qiangzhi", false);
        newFirmware = getIntent().getStringExtra("newFirmware");
        newFirmwarePath = getIntent().getStringExtra("newFirmwarePath");
        remark = getIntent().getStringExtra("remark");

        if (!TextUtils.isEmpty(remark)) {
            tvTips2.setText(remark);
        }

        // The button is clickable only when an update was announced; otherwise the no-update text
        // replaces the version prompt.
        tvUpdate.setEnabled(isNeedUpdate);
        if (isNeedUpdate == false) {
            tvUpdate.setBackgroundResource(R.drawable.main_btn_gray);
            tvMsg1.setText(getString(R.string.update_label_3));
            tvMsg2.setVisibility(View.GONE);
        } else {
            tvMsg1.setText(String.format(getString(R.string.update_label_7), newFirmware));
        }

        if (qiangzhi) {
            backBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_release:
                // The update starts only when the shared status says BLE is connected and a
                // current MAC is known; otherwise the user just gets a toast.
                if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
                    update();
                } else {
                    AppToastUtil.showShortToast(this, getString(R.string.ble_has_no_connect));
                }
                break;
        }
    }

    /**
     * 蓝牙连接状态消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Only connect events with singleValue 1 produce feedback; every other message type is
        // ignored.
        switch (messageEvent.messageType) {
            case msgType_Connect:
                if (messageEvent.singleValue == 1) {
                    AppToastUtil.showShortToast(this, getString(R.string.connected));
                }
                break;
        }
    }

    /**
     * 固件升级
     */
    private void update() {
        // Battery must be at least 20 to continue, so a reading of 19 only toasts while 20
        // proceeds.
        if (StatusConstants.CUR_BATTERY_VALUE < 20) {
            AppToastUtil.showShortToast(this, getString(R.string.ble_device_energy));
        } else {
            tvUpdate.setText(getString(R.string.update_label_10));
            // Disabling the button here blocks a second update while the first one runs; only
            // updateFail or updateSuccess re-enable it.
            tvUpdate.setEnabled(false);
            tvUpdate.setBackgroundResource(R.drawable.main_btn_gray);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.VISIBLE);

            // The next call overwrites this value with a timestamped file name before anything
            // reads it.
            mLocalSavePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/amsu/firmware_update/update.zip";
            downLoadAppAndShowProgressNotify(newFirmwarePath);


        }
    }

    private void downLoadAppAndShowProgressNotify(String newApkUrl) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/amsu/firmware_update/";
        // A millisecond timestamp name gives each attempt its own file in the firmware_update
        // folder.
        String fileName = System.currentTimeMillis() + ".zip";
        this.mLocalSavePath = path + fileName;
        String serverFilePath = RunUtil.INSTANCE.splitFilePath(newApkUrl);
        // A null server path or no network ends the attempt through updateFail; otherwise the
        // result comes back through this class's download listener methods.
        if (serverFilePath != null) {
            if (!RunUtil.INSTANCE.isNetworkConnected(this)) {
                AppToastUtil.showShortToast(this, getString(R.string.network_error));
                updateFail();
                return;
            }
            fileDownloadUtil.fileDownloadFile(serverFilePath, path, fileName, this);
        } else {
            updateFail();
        }
    }


    /**
     * 版本下载完成
     */
    @Override
    public void onDownloadSuccess() {
        // Posts to the UI thread so the BLE command, the scan and the view changes run there,
        // whatever thread the downloader calls back on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendUploadOrder();
            }
        });
    }


    @Override
    public void onDownloadProgress(long percent, long downloadSize, long totalSize) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The bar is scaled to bytes here, while the label shows the downloader's own
                    // percent; onDfuProcessStarting later rescales it to 0–100.
                    deviceUpdateProgressPb.setMax((int) totalSize);
                    deviceUpdateProgressPb.setProgress((int) downloadSize);
                    deviceUpdateProgressTv.setText(percent + "%");

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });


    }

    /**
     * 版本文件下载失败
     */
    @Override
    public void onDownloadFailure() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateFail();
            }
        });


    }

    /**
     * 发送升级命令
     */
    private void sendUploadOrder() {
        // Uses the proxy's current connection record and writes the fixed command string to the
        // characteristic pair on that device.
        BleDevice bleDevice = BleMainProxy.BLE_CUR_CONNECT;
        BleServiceProxy.getInstance().send(bleDevice.getMac(), BleConstants.DEVICE_CHAR_UUID_1, BleConstants.DEVICE_CHAR_UUID_2, "4231", false);

        // Waits 500 ms between the command and the scan, blocking the calling thread, which is the
        // UI thread here.
        SystemClock.sleep(500);
        startScan();
    }

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    private void startScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // The callback is stored in a field so onDestroy can stop a scan that is still running.
        mBluetoothAdapter.startLeScan(mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                LogUtil.i(TAG, "重新扫描");
                final String deviceName = device.getName();
                // Devices without a name, or whose name lacks either prefix, are only logged; the
                // first match stops the scan and starts DFU on that address.
                if (deviceName != null && (deviceName.startsWith("OTA_") || deviceName.startsWith("AMSU_DFU_E"))) {
                    LogUtil.i(TAG, "重新扫描到设备");
                    if (!isConnecting) {
                        isConnecting = true;
                        // Passing this stops the scan with the same callback object that was
                        // registered.
                        mBluetoothAdapter.stopLeScan(this);
                        startUpload(device.getAddress(), mLocalSavePath);
                        LogUtil.i(TAG, "重新扫描 startUpload");

                    }
                } else {
                    LogUtil.i(TAG, "重新未扫描到设备");

                }
            }
        });
    }


    // 升级进度条
    private DfuProgressListener mDfuProgressListener = new DfuProgressListener() {
        @Override

        public void onDeviceConnecting(String deviceAddress) {
            LogUtil.i(TAG, "升级onDeviceConnecting");

        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            LogUtil.i(TAG, "升级onDeviceConnected");

        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            LogUtil.i(TAG, "升级onDfuProcessStarting");
            // Marks the shared status as updating for the whole DFU run; onDfuCompleted,
            // onDfuAborted and onError each clear it.
            StatusConstants.BLE_IN_UPDATE = true;
            // Switches the bar from the byte scale used during download to the 0–100 percent scale
            // used by onProgressChanged.
            deviceUpdateProgressPb.setMax(100);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            LogUtil.i(TAG, "升级onDfuProcessStarted");

        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            LogUtil.i(TAG, "升级onEnablingDfuMode");

        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            LogUtil.i(TAG, "升级onProgressChanged" + percent);
            deviceUpdateProgressPb.setProgress(percent);
            deviceUpdateProgressTv.setText(percent + "%");

        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            LogUtil.i(TAG, "升级onFirmwareValidating");

        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            LogUtil.i(TAG, "升级onDeviceDisconnecting");

        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            LogUtil.i(TAG, "升级onDeviceDisconnected");

        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            LogUtil.i(TAG, "升级onDfuCompleted");
            // Resetting isConnecting lets a later scan start another DFU.
            StatusConstants.BLE_IN_UPDATE = false;
            isConnecting = false;
            updateSuccess();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            LogUtil.i(TAG, "升级onDfuAborted");
            StatusConstants.BLE_IN_UPDATE = false;
            updateFail();
            isConnecting = false;
        }

        @Override
        public void onError(String deviceAddress, int errorCode, int errorType, String error) {
            LogUtil.i(TAG, "升级onError errorType:" + errorType + "message:" + error);
            StatusConstants.BLE_IN_UPDATE = false;
            updateFail();
            isConnecting = false;
        }
    };

    /**
     * 升级失败
     */
    private void updateFail() {
        // Returns to the first layout with failure texts. It replaces the activity-wide click
        // handler on tvUpdate with one that only finishes, so the button can no longer restart the
        // update.
        layout1.setVisibility(View.VISIBLE);
        layout2.setVisibility(View.GONE);
        tvMsg1.setText(getString(R.string.updated_tips6));
        tvMsg2.setVisibility(View.GONE);
        tvTips1.setText(getString(R.string.update_label_6));
        tvTips2.setText(getString(R.string.update_label_5));
        tvUpdate.setText(getString(R.string.confirm_label));
        tvUpdate.setEnabled(true);
        tvUpdate.setBackgroundResource(R.drawable.main_btn_bg);
        tvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * 升级成功
     */
    private void updateSuccess() {
        // The version is stored only if a connected device record exists; the screen updates
        // either way.
        if (BleMainProxy.BLE_CUR_CONNECT != null) {
            BleMainProxy.BLE_CUR_CONNECT.setSoftWareVersion(newFirmware);
        }
        layout1.setVisibility(View.VISIBLE);
        layout2.setVisibility(View.GONE);
        tvMsg1.setText(getString(R.string.update_label_3));
        tvMsg2.setVisibility(View.GONE);
        tvTips1.setText(getString(R.string.update_label_2));
        tvTips2.setText(getString(R.string.update_label_9));
        tvUpdate.setText(getString(R.string.confirm_label));
        tvUpdate.setEnabled(true);
        tvUpdate.setBackgroundResource(R.drawable.main_btn_bg);
        tvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 1 tells the caller the update succeeded; the failure path finishes
                // without setting a result.
                setResult(1, new Intent());
                finish();
            }
        });

    }


    /**
     * DFU service class passed to DfuServiceInitiator.start; initData sets it to DfuService.
     */
    private Class<? extends DfuBaseService> service;

    public void setDfuService(Class<? extends DfuBaseService> service) {
        this.service = service;
    }

    private void startUpload(String mac, String mLocalSavePath) {
        // A missing service class is a programming error and throws, while an empty address or
        // path only shows a toast.
        if (service == null) {
            throw new NullPointerException("DfuBaseService 不能为空");
        }
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(mLocalSavePath)) {
            AppToastUtil.showShortToast(this, getString(R.string.package_does_not_exist));
            return;
        }
        try {

            // Builds a DFU request for the given address with the service's notification disabled
            // and the downloaded zip as the firmware package; exceptions from starting are only
            // printed.
            final DfuServiceInitiator starter = new DfuServiceInitiator(mac)
                    .setDisableNotification(true).setZip(mLocalSavePath);
            starter.start(this, service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        EventBus.getDefault().unregister(this);
        // The scan is stopped only if startScan ran and created both the adapter and the callback.
        if (mBluetoothAdapter != null && mLeScanCallback != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
}
