/*
 * Lists nearby Bluetooth LE devices that are not yet bound and lets the user pick one to add.
 * Location permissions are checked first. Only once they are granted, either at once or in
 * onRequestPermissionsResult, does initData register for EventBus and load the bound devices from
 * the "myDevices" extra. Scan results arrive as MessageEvents on the main thread. Device events
 * are filtered against the bound devices and the shown list, connection-failure events clear the
 * in-progress flag, and device-info events turn singleValue into a battery percentage for the add
 * parameters. Tapping a row goes through onDeviceClick to connectNewDevice, which records the
 * device in curAddDevice and BleMainProxy.BLE_CUR_CONNECT.
 */
package com.alberia.hs.ui.me;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.adapter.AddOtherAdapter;
import com.alberia.hs.entity.DeviceEntity;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @描述 - 添加设备
 */

public class AddDeviceAct extends BaseAct {

    public final String TAG = AddDeviceAct.class.getSimpleName();
    /**
     * Time in milliseconds that the refresh button stays disabled in its searching state after a
     * tap.
     */
    private final static long SCAN_DURATION = 5 * 1000;
    /**
     * Request code passed to requestPermissions.
     */
    private final static int PERMISSION_REQUEST = 1;//请求权限

    private TextView tvRefresh;
    private ListView lvNoBind;

    /**
     * Devices already bound, copied from the intent. A scanned device that equals one of these is
     * never listed or added.
     */
    private List<DeviceEntity> myDevices = new ArrayList<>();
    /**
     * Backing list of otherAdapter. It is changed in place and followed by notifyDataSetChanged,
     * so the adapter and this list must stay the same object.
     */
    private List<BleDevice> otherDevices = new ArrayList<>();

    private AddOtherAdapter otherAdapter;

    private final Handler mHandler = new Handler();

    private BleDevice curAddDevice;//当前点击或者连接成功的设备
    private DeviceEntity addDevice;
    /**
     * True from the moment a connection starts until a failure event or a null device in
     * doRequestAddDevice clears it; while it is true, further taps only show a toast.
     */
    private boolean isAddDevice2 = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_add_device);
        initView();
        checkPermission();

        // Built after checkPermission, but nothing in initData uses it. It is first needed in
        // connectNewDevice and in the failure branch of onMessageEvent.
        loadDialogUtils = new LoadDialogUtils(this);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initView() {
        topbarView = (TopbarView) findViewById(R.id.topbar);
        tvRefresh = (TextView) findViewById(R.id.tv_refresh_ble);
        tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshDevice();

            }
        });
        lvNoBind = (ListView) findViewById(R.id.lv_no_bind);
        otherAdapter = new AddOtherAdapter(this, otherDevices);
        lvNoBind.setAdapter(otherAdapter);
        lvNoBind.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The clicked row id, cast to int, is used as the index into otherDevices.
                BleDevice device = otherDevices.get((int) id);
                onDeviceClick(device);
            }
        });
    }

    private void initData() {
        EventBus.getDefault().register(this);
        // When the extra is absent, lists is null and myDevices stays empty, so no scanned device
        // is filtered out as already bound.
        ArrayList<DeviceEntity> lists = getIntent().getParcelableArrayListExtra("myDevices");
        if (lists != null) {
            myDevices.addAll(lists);
        }

    }


    /**
     * Only resets the list and the button state. Devices reappear through addDevice as device
     * events arrive after the list is cleared.
     */
    private void refreshDevice() {
        //1.打开蓝牙
        if (openBle()) {
            //2.刷新动画
            refreshing(true);
            //3.清空设备数据
            otherDevices.clear();
            if (otherAdapter != null) {
                otherAdapter.notifyDataSetChanged();
            }
            //4.定时停止刷新
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshing(false);
                }
            }, SCAN_DURATION);
        }
    }

    /**
     * Checks only that the phone has the Bluetooth LE feature. It shows a toast and returns false
     * without one, so refreshDevice does nothing.
     */
    private boolean openBle() {
        //判断手机是否支持蓝牙
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            AppToastUtil.showShortToast(this, "\u624b\u673a\u84dd\u7259\u4e0d\u652f\u6301");
            return false;
        }
        return true;
    }

    /**
     * 刷新动画
     *
     * @param refreshing
     */
    private void refreshing(boolean refreshing) {
        // The button is disabled while searching, so a second refresh cannot start until the
        // delayed runnable re-enables it.
        if (refreshing) {
            tvRefresh.setEnabled(false);
            tvRefresh.setText(getString(R.string.device_search_label));
        } else {
            tvRefresh.setEnabled(true);
            tvRefresh.setText(getString(R.string.device_refresh_label));
        }
    }


    /**
     * Both location permissions must be granted before initData runs and events are received.
     */
    String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION
            , Manifest.permission.ACCESS_COARSE_LOCATION
    };

    List<String> mPermissionList = new ArrayList<>();

    /**
     * 检查权限，没有权限去获取权限
     */
    private void checkPermission() {
        // Cleared first so that repeated checks do not leave stale entries.
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        //当前所有权限都为同意
        if (mPermissionList.isEmpty()) {
            initData();
        } else {//请求权限方法
            // Only the permissions still missing are requested. The answer comes back in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), PERMISSION_REQUEST);// 去申请权限，会弹出对话框
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @Nullable String[] permissions, @Nullable int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts true, so an empty grantResults array also counts as granted and leads to
        // initData.
        boolean granted = true;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                granted = false;
                break;
            }
        }
        // On denial, only the first requested permission name is passed on to decide whether to
        // show the settings dialog.
        if (granted) {
            initData();
        } else {
            //处理权限请求结果
            dealwithPermiss(this, permissions[0]);
        }
    }

    /**
     * @param context
     * @param permission 权限名称
     */
    public void dealwithPermiss(final Activity context, String permission) {
        //用户勾选了不再询问
        if (!ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
            // The dialog appears only when the rationale check returns false. Otherwise nothing is
            // shown, and the screen keeps running without EventBus registration.
            new AlertDialog.Builder(this)
                    .setTitle("\u64cd\u4f5c\u63d0\u793a")
                    .setMessage("\u6ce8\u610f\uff1a\u5f53\u524d\u7f3a\u5c11\u5fc5\u8981\u6743\u9650\uff01\n\u8bf7\u70b9\u51fb\u201c\u8bbe\u7f6e\u201d-\u201c\u6743\u9650\u201d-\u6253\u5f00\u6240\u9700\u6743\u9650\n\u6700\u540e\u70b9\u51fb\u4e24\u6b21\u540e\u9000\u6309\u94ae\uff0c\u5373\u53ef\u8fd4\u56de")
                    .setPositiveButton("\u53bb\u6388\u6743", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this app's details page in system settings, addressed by a
                            // "package" URI built from the package name.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", context.getApplicationContext().getPackageName(), null);
                            intent.setData(uri);
                            context.startActivity(intent);
                        }
                    })
                    .setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
    }

    /**
     * A null device is ignored. Bind types that BleUtil reports as supported, and bindByNO, both
     * go to connectNewDevice; devideNOSupport and any other type only show a toast.
     */
    private void onDeviceClick(BleDevice device) {
        if (device == null) {
            return;
        }
        int bindType = device.getBindType();
        StatusConstants.DeviceBindType bindByType = BleUtil.getBindByType(bindType);
        if (BleUtil.deviceSupport(bindByType)) {
            //新增设备
            connectNewDevice(device);
        } else if (bindByType == StatusConstants.DeviceBindType.bindByNO) {
            //新增设备
            connectNewDevice(device);
        } else if (bindByType == StatusConstants.DeviceBindType.devideNOSupport) {
            AppToastUtil.showShortToast(this, "\u4e0d\u652f\u6301");
        } else {
            AppToastUtil.showShortToast(this, "\u9519\u8bef");
        }
    }


    private void connectNewDevice(BleDevice device) {
        // Guard against starting a second connection while one is in progress.
        if (!isAddDevice2) {
            loadDialogUtils.startLoading("");
            isAddDevice2 = true;
            //断开之前连接的
            if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
                // The previous device is disconnected only when the shared flag says it is
                // connected and its MAC is non-empty.
                BleServiceProxy.getInstance().disconnect(StatusConstants.CUR_DEVICE_MAC);
            }
            // Records the start time of the connection attempt in the shared StatusConstants.
            StatusConstants.CONNECT_START_TIME = System.currentTimeMillis();
            //记录当前要连接的新设备
            curAddDevice = device;

            // Published on BleMainProxy as well as kept in curAddDevice, which onMessageEvent
            // later reads when device info arrives.
            BleMainProxy.BLE_CUR_CONNECT = device;
        } else {
            AppToastUtil.showShortToast(this, "\u6b63\u5728\u8fde\u63a5\u8bbe\u5907\uff0c\u8bf7\u52ff\u91cd\u590d\u6dfb\u52a0");
        }
    }


    /**
     * Adds a scanned device only if it has a non-empty LE name that the hardware check supports,
     * is not already bound, and has no shown entry with the same LE name. Any exception is logged,
     * and the device is dropped.
     */
    private void addDevice(BleDevice bleDevice) {
        if (bleDevice != null) {
            try {
                //添加设备
                String leName = bleDevice.getLEName();
                if (TextUtils.isEmpty(leName) || !BleUtil.isSupportBindByHardware(leName)) {
                    return;
                }
                //是否添加过
                DeviceEntity deviceEntity = new DeviceEntity(leName, bleDevice.type);
                //我自己绑定个设备
                if (myDevices.contains(deviceEntity)) {
                    return;
                }
                // Every entry in otherDevices passed the non-empty name check above, so getLEName
                // on it is not null here.
                for (BleDevice other : otherDevices) {
                    if (other.getLEName().equals(leName)) {
                        return;
                    }
                }
                //更新
                otherDevices.add(bleDevice);
                if (otherAdapter != null) {
                    otherAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "disposeScanReceive error:" + e.toString());
            }
        }
    }

    /**
     * Delivered on the main thread, so the handlers below update views and adapters directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        int singleValue = event.singleValue;
        switch (event.messageType) {
            case msgType_Device://添加设备
                addDevice(event.bleDevice);
                break;
            case msgType_Connect://连接状态
                // Only a singleValue of 0 is handled: it clears isAddDevice2 and closes the
                // loading dialog. Other connect values change nothing here.
                if (singleValue == 0) {//连接失败
                    AppToastUtil.showShortToast(this, getString(R.string.device_tips6));
                    isAddDevice2 = false;
                    loadDialogUtils.closeDialog();
                }
                break;
            case msgType_DEVICE_INFO:
                //连接成功
                if (curAddDevice != null) {
                    // Worked example: singleValue 60000 gives time 1000, used 4000, and battery
                    // 400000 / 5000 = 80. A singleValue of 0 gives 100, and values above 300000
                    // give a negative result.
                    int TOTALENERGY = 5000;
                    int time = (int) (singleValue / 60);
                    int used = TOTALENERGY - time;
                    int battery = (int) ((used * 100) / TOTALENERGY);
                    battery = (int) Math.ceil(battery);

                    // Locks on the private object field declared below.
                    synchronized (object) {
                        doRequestAddDevice(curAddDevice, battery);
                    }
                }
                break;
            default:
                break;
        }
    }

    private final Object object = new Object();

    /**
     * 组装新增设备的参数
     *
     * @param curAddDevice
     * @param battery
     */
    private void doRequestAddDevice(BleDevice curAddDevice, int battery) {
        // A null device shows a connect-error toast and clears isAddDevice2 so a new device can be
        // picked.
        if (curAddDevice == null) {
            AppToastUtil.showShortToast(this, getString(R.string.device_connect_error));
            isAddDevice2 = false;
            return;
        }
        addDevice = new DeviceEntity(curAddDevice.getLEName(),curAddDevice.type);
        // Relies on DeviceEntity equality, built from LE name and type, to skip a device already
        // bound.
        if (myDevices.contains(this.addDevice)) {
            LogUtil.d(TAG, "into doRequestAddDevice contains");
            return;
        }
        // Collects the device name, an empty custom name, the hardware and firmware versions, the
        // computed energy, and the software version.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("deviceName", curAddDevice.getLEName());
        params.put("userdefinedName", "");
        params.put("hardwareVersion", curAddDevice.getHardWareVersion());
        params.put("firmwareVersion", curAddDevice.getModelNumber());
        params.put("energy", battery);
        params.put("softVersion", curAddDevice.getSoftWareVersion());
    }
}
