/*
 * Shows Bluetooth LE devices in two lists and lets the user connect to one by tapping it. One list
 * holds devices whose bind type BleUtil.deviceSupport accepts; the other holds the rest. Both
 * lists are first filled from devices stored in the local database. They then change through scan
 * results and through connect and bind messages that EventBus delivers on the main thread.
 * mLeDevices holds every known device, while bindDatas and noBindDatas back the two adapters, are
 * edited in place, and are redrawn by notifyBleAdapter. StatusConstants and
 * BleMainProxy.BLE_CUR_CONNECT decide which device counts as connected, and that device is placed
 * at the head of the bound list.
 */
package com.jalroto.amsu_lib_ble2.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.R;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants.DeviceBindType;
import com.jalroto.amsu_lib_ble2.database.BleDeviceDataUtils;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.view.BindDialog;
import com.jalroto.amsu_lib_ble2.view.NonScrollableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.jalroto.amsu_lib_ble2.BleMainProxy.BLE_CUR_CONNECT;

public class DeviceListFrag extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    public final String TAG = DeviceListFrag.class.getSimpleName();
    /**可刷新布局*/
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**刷新时间*/
    private static final long SCAN_DURATION = 3000;
    /**
     * Backs bindAdapter and is shared with it, so it is only cleared and edited, never reassigned;
     * index 0 is used for the device matching BLE_CUR_CONNECT by MAC.
     */
    private List<BleDevice> bindDatas = new ArrayList<>();
    /**
     * Backs noBindAdapter; holds devices whose bind type deviceSupport rejects, plus devices moved
     * here by bindRelese.
     */
    private List<BleDevice> noBindDatas = new ArrayList<>();
    /**设备列表*/
    private NonScrollableListView lvBind = null;
    private NonScrollableListView lvNoBind = null;
    /**设备列表适配器*/
    private BleBindAdapter bindAdapter = null;
    private BleNoBindAdapter noBindAdapter = null;
    /**刷新按钮*/
    private TextView tvRefresh;
    /**
     * Used only to end the refresh spinner SCAN_DURATION milliseconds after a scan starts.
     */
    private final Handler mHandler = new Handler();
    /**
     * Every device known in this session, stored or scanned; addDevice searches it by advertised
     * name to merge repeated scan results instead of adding new rows.
     */
    private ArrayList<BleDevice> mLeDevices = new ArrayList<BleDevice>();
    /**
     * Latest device set read from the database by initData or searchClick.
     */
    private Set<BleDevice> bleDevices;
    private OnDeviceDetailClickListener onDeviceDetailClickListener;
    /**
     * Set by startBind and cleared by the dialog's bind-over callback, so the event handlers only
     * call into a dialog that is still running.
     */
    private BindDialog bindDialog = null;

    private BluetoothAdapter mBluetoothAdapter;

    public void setOnDeviceDetailClickListener(OnDeviceDetailClickListener onDeviceDetailClickListener) {
        this.onDeviceDetailClickListener = onDeviceDetailClickListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_device_list, null);
        // The adapters are created in initView, so they exist by the time initData in
        // onActivityCreated fills the lists and redraws.
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The registration check lets initData run only once per registration; the lists are
        // appended to, so loading the database again would add every stored device a second time.
        if (!EventBus.getDefault().isRegistered(this)) {
            initData();
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onActivityCreated; after this, no MessageEvent reaches
        // onMessageEvent.
        EventBus.getDefault().unregister(this);
    }

    private void initView(View rootView){
        //刷新布局
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.mSwipeRefreshLayout);
        //设置SwipeRefreshLayout的颜色主题
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.main_theme_color));
        //设置刷新事件监听
        mSwipeRefreshLayout.setOnRefreshListener(this);
        tvRefresh = (TextView) rootView.findViewById(R.id.tv_refresh_ble);
        // A scan only starts when openBle returns true; otherwise openBle has already shown a
        // toast or asked the user to turn Bluetooth on.
        tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (openBle()) {
                    searchClick();
                }
            }
        });

        //已绑定
        lvBind = (NonScrollableListView) rootView.findViewById(R.id.lv_bind);
        // The adapter reads the shared bindDatas list, so edits to it appear after
        // notifyDataSetChanged.
        bindAdapter = new BleBindAdapter(getActivity(), bindDatas);
        lvBind.setAdapter(bindAdapter);
        lvBind.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                onDeviceClick(bindDatas.get((int) l));
            }
        });
        //未绑定
        lvNoBind = (NonScrollableListView) rootView.findViewById(R.id.lv_no_bind);
        noBindAdapter = new BleNoBindAdapter(getActivity(), noBindDatas);
        lvNoBind.setAdapter(noBindAdapter);
        lvNoBind.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                onDeviceClick(noBindDatas.get((int) l));
            }
        });
    }
    private void initData(){
        // The adapter is looked up once; it stays null when no BluetoothManager is returned, and
        // searchClick then shows the Bluetooth-off toast.
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        //获取数据库中的设备
        bleDevices = BleDeviceDataUtils.getInstance(getContext()).getBleDeviceList();
        if(bleDevices != null && bleDevices.size() > 0) {
            BleDevice curConDevice = null;
            // Each stored device is first marked isDB true, which onDeviceClick ignores until a
            // scan sees the device again and addDevice clears the flag.
            for (BleDevice device : bleDevices) {
                device.setIsDB(true);
                mLeDevices.add(device);
                DeviceBindType bindType = BleUtil.getBindByType(device.getBindType());
                if (BleUtil.deviceSupport(bindType)) {
                    // The currently connected device is kept aside with isDB false and inserted at
                    // index 0 after the loop, so it heads the bound list whatever the database
                    // order.
                    if ( StatusConstants.BLE_CONNECT && BLE_CUR_CONNECT != null && TextUtils.equals(device.getMac(), BLE_CUR_CONNECT.getMac())) {
                        device.setIsDB(false);
                        curConDevice = device;
                    } else {
                        bindDatas.add(device);
                    }
                } else {
                    noBindDatas.add(device);
                }
            }
            if ( curConDevice != null ) {
                bindDatas.add(0, curConDevice);
            }
            // The lists are redrawn only when the database returned at least one device.
            notifyBleAdapter();
        }
    }

    /**
     * 设备点击回调
     * @param device
     */
    private void onDeviceClick(BleDevice device) {
        Log.w("点击设备","onDeviceClick");
        if (device == null) {
            return;
        }
        //截掉正在绑定的设备
        if (device.getIsDB()) {
            return;
        }
        // The click is judged by the bind type the device advertised (or was stored with).
        DeviceBindType deviceBindType = BleUtil.getBindByType(device.getBindType());
        Log.w("点击设备","DeviceBindType"+deviceBindType + ";;;"+BleUtil.deviceSupport(deviceBindType));
        if (BleUtil.deviceSupport(deviceBindType)) {//支持设备
            Log.w("点击设备","StatusConstants.BLE_CONNECT"+StatusConstants.BLE_CONNECT+";;"+StatusConstants.CUR_DEVICE_MAC+"::"+device.getMac()+TextUtils.equals(StatusConstants.CUR_DEVICE_MAC, device.getMac()));
            // A connection starts when nothing is connected or the tapped MAC differs from
            // CUR_DEVICE_MAC; tapping the connected device calls the detail listener instead.
            if (!StatusConstants.BLE_CONNECT || !TextUtils.equals(StatusConstants.CUR_DEVICE_MAC, device.getMac())) {
                //若点击的设备不是已连接设备，则执行连接设备操作
                connectNewDevice(device);
            } else {
                //进入设备详情界面
                if (onDeviceDetailClickListener != null) {
                    onDeviceDetailClickListener.onDeviceClick();
                }
            }
        } else {
            // Among unsupported bind types, bindByNO still connects; bindByOther gets its own
            // toast, and devideNOSupport or any other type gets the not-supported toast.
            if (deviceBindType == DeviceBindType.bindByOther) {
                //此设备已被别人绑定
                AppToastUtil.showShortToast(getActivity(), getString(R.string.isOtherBind));
            } else if (deviceBindType == DeviceBindType.bindByNO) {
                //连接不支持绑定但未被绑定的设备
                connectNewDevice(device);
            } else if (deviceBindType == DeviceBindType.devideNOSupport) {
                //设备型号不支持
                AppToastUtil.showShortToast(getActivity(), getString(R.string.no_support));
            } else {
                AppToastUtil.showShortToast(getActivity(), getString(R.string.no_support));
                //其他未知错误
            }

        }
    }
    /**
     * 连接最新设备(未连接过的设备，或不在绑定设备中的设备)
     * @param device
     */
    private void connectNewDevice(BleDevice device) {
        // While IS_START_ECG is set, no connection is attempted and only the dialog is shown.
        if (!StatusConstants.IS_START_ECG) {
            // The connect start time and the update-dialog flag are reset before connectDevice is
            // called.
            StatusConstants.CONNECT_START_TIME = System.currentTimeMillis();
            StatusConstants.isShowUpdateDialog = false;
            // The type is set from the advertised name prefix, for example 2 for a name starting
            // "AMSU_E" and 1 for "AMSU_P"; other names keep their current type.
            if ( device.getLEName().startsWith("AMSU_E")){
                device.type = 2;
            } else if (device.getLEName().startsWith("AMSU_P")) {
                device.type = 1;
            }
            BleMainProxy.getInstance().connectDevice(device);
            StatusConstants.isChangerDevice = true;
            // An unbound device (bind type 0) gets the bind dialog.
            if (device.getBindType() == 0) {
                //未绑定设备弹出动画框
                startBind(getActivity());
            }
        } else {
            //正在采集数据，不允许连接新的蓝牙设备
            showEndDialog();
        }
    }

    /**
     * 连接新设备提示框
     */
    private void showEndDialog() {
        // The dialog's only button dismisses it, and no connection follows.
        DialogHelper.showHintDialog4(getActivity(), getString(R.string.change_title),
                getString(R.string.change_content), getString(R.string.confirm_label),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }, R.color.main_theme_color);
    }

    /**
     * EventBus callback
     * @param message
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent message) {
        // What singleValue means depends on messageType, as the cases below show.
        int single = message.singleValue;
        switch (message.messageType) {
            // A scan result, merged into the lists by addDevice.
            case msgType_Device:{
                addDevice(message.bleDevice);
            } break;
            case msgType_Connect:{
                // For connect messages, 1 means connected and 0 disconnected; any other value is
                // ignored. On connect, the device is placed in the lists before the bind dialog is
                // told.
                if (single == 1) {
                    LogUtil.i(TAG, "连接成功");
                    addConnectDevice();
                    if(bindDialog != null) {
                        bindDialog.connect();
                    }
                } else if (single == 0)  {
                    // On disconnect the lists are only redrawn, so the former device stays at
                    // index 0 until the next refresh.
                    notifyBleAdapter();
                    LogUtil.i(TAG, "设备断开");
                    if(bindDialog != null) {
                        bindDialog.disconnect();
                    }
                }
            } break;
            case msgType_Bind:{
                String addr = message.address;
                // For bind messages, 3 releases a binding, 1 and 2 report success and failure, 0
                // starts binding and 4 means already bound.
                if (single == 3) {
                    bindRelese(addr);
                    LogUtil.i(TAG, "解除绑定");
                } else {
                    if (single == 1) {//绑定成功
                        if (bindDialog != null) {
                            bindDialog.bindSuccess();
                        }
                    } else if(single == 2) {
                        if(bindDialog != null){
                            bindDialog.bindFail();
                        }
                    } else if (single == 0) {
                        // A new dialog is opened only if none is showing; startBind assigns
                        // bindDialog at once, so the two bindProgress calls reach the new dialog,
                        // marking connected and then start.
                        if (bindDialog == null || !bindDialog.isShow()) {
                            startBind(getActivity());
                            bindDialog.bindProgress(BindDialog.BindProgress.BIND_CONNECTED);
                            bindDialog.bindProgress(BindDialog.BindProgress.BIND_START);
                        }
                    } else if (single == 4) {
                        // For value 4 the dialog is only closed; the lists are not changed.
                        LogUtil.i(TAG, "已经被绑定");
                        if(bindDialog != null) {
                            bindDialog.dismiss();
                        }
                    }
                }
            } break;
            default:break;
        }
    }

    @Override
    public void onRefresh() {
        searchClick();
    }

    /**开始绑定提示*/
    private void startBind(Activity context) {
        // Each call replaces the reference. When the dialog reports bind over, the field goes back
        // to null, so later events skip it and case 0 may open a fresh one.
        bindDialog = new BindDialog(context);
        bindDialog.setOnBindListener(new BindDialog.OnBindOverListener() {
            @Override
            public void onBindOver() {
                bindDialog = null;
            }
        });
    }

    private void addDevice(BleDevice device){
        try {
            if (device == null || device.getLEName() == null) {
                return;
            }
            String name = device.getLEName();

            if (TextUtils.isEmpty(name)) return;
            // Names rejected by isSupportBindByHardware are dropped before any list is touched.
            if (!BleUtil.isSupportBindByHardware(name)) return;
            boolean isAdd = false;
            int size = mLeDevices.size();
            // Matching is by advertised name, not MAC. For example, stored "X" with MAC A and a
            // scan of "X" with MAC B updates that entry to MAC B in memory and in the database,
            // adding no row.
            for (int i = 0; i < size; i++) {
                BleDevice ble = mLeDevices.get(i);
                // Entries in mLeDevices are expected to have a non-null name here.
                if (ble.getLEName().equals(name)) {
                    mLeDevices.get(i).setIsDB(false);
                    if (ble.getBindType() != device.getBindType()) {
                        mLeDevices.get(i).setBindType(device.getBindType());
                    }
                    if (!ble.getMac().equals(device.getMac())) {
                        ble.setMac(device.getMac());
                        BleDeviceDataUtils.getInstance(getContext()).updateBleDevice(ble);
                    }
                    // After its isDB flag, bind type or MAC is updated, the matched device is
                    // regrouped into the right list.
                    notifyOneBle(ble);
                    isAdd = true;
                    break;
                }
            }
            // A new name is added to mLeDevices and to one list: the head of the bound list if it
            // is the connected device, the end otherwise, or the unsupported list.
            if (!isAdd) {
                device.setIsDB(false);
                mLeDevices.add(device);
                DeviceBindType bindType = BleUtil.getBindByType(device.getBindType());
                if (BleUtil.deviceSupport(bindType)) {
                    device.setIsDB(false);
                    if ( StatusConstants.BLE_CONNECT &&  BLE_CUR_CONNECT != null && TextUtils.equals(device.getMac(), BLE_CUR_CONNECT.getMac())) {
                        bindDatas.add(0, device);
                    } else {
                        bindDatas.add(device);
                    }
                } else {
                    noBindDatas.add(device);
                }
                notifyBleAdapter();
            }
        } catch ( Exception e) {e.printStackTrace();
            Log.e(TAG, "disposeScanReceive error:" + e.toString());
        }
    }

    /**
     * Runs on a successful connect and moves BLE_CUR_CONNECT out of the unsupported list and into
     * the bound list.
     */
    private void addConnectDevice() {
        if (StatusConstants.BLE_CONNECT) {
            BleDevice device = BLE_CUR_CONNECT;
            if (device != null) {

                // contains and remove rely on BleDevice equality, so the same device is not added
                // twice to a list.
                if (!mLeDevices.contains(device)) {
                    mLeDevices.add(device);
                }

                if (noBindDatas.contains(device)) {
                    noBindDatas.remove(device);
                }
                if (!bindDatas.contains(device)) {
                    device.setIsDB(false);
                    // device is BLE_CUR_CONNECT itself and BLE_CONNECT was checked above, so
                    // unless that field changes meanwhile, the MAC test compares a device with
                    // itself and the device goes to index 0.
                    if ( StatusConstants.BLE_CONNECT &&  BLE_CUR_CONNECT != null && TextUtils.equals(device.getMac(), BLE_CUR_CONNECT.getMac())) {
                        bindDatas.add(0, device);
                    } else {
                        bindDatas.add(device);
                    }
                }
            }
            notifyBleAdapter();
        }
    }
    /**
     * Regroups one device by its current bind type. A supported device leaves the unsupported list
     * and joins the bound list if it is missing; any other device goes the opposite way.
     */
    private void notifyOneBle(BleDevice device) {
        DeviceBindType bindType = BleUtil.getBindByType(device.getBindType());
        boolean inNoBind = noBindDatas.contains(device);
        boolean inBind = bindDatas.contains(device);
        if (BleUtil.deviceSupport(bindType)) {
            if (inNoBind) {
                noBindDatas.remove(device);
            }
            if (!inBind) {
                device.setIsDB(false);
                if ( StatusConstants.BLE_CONNECT &&  BLE_CUR_CONNECT != null && TextUtils.equals(device.getMac(), BLE_CUR_CONNECT.getMac())) {
                    bindDatas.add(0, device);
                } else {
                    bindDatas.add(device);
                }
            }
        } else {
            if (!inNoBind) {
                noBindDatas.add(device);
            }
            if (inBind) {
                bindDatas.remove(device);
            }
        }
        notifyBleAdapter();
    }
    private void notifyBleAdapter() {
        if (noBindAdapter != null) {
            noBindAdapter.notifyDataSetChanged();
        }
        if (bindAdapter != null) {
            bindAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Searches the bound list by MAC, and the last match wins. The device's bind type becomes the
     * value for bindByNO and it moves to the other list; with no match, only a redraw happens.
     */
    private void bindRelese(String addr) {
        BleDevice bDevice = null;
        for (BleDevice device : bindDatas) {
            if (device.getMac().equals(addr)) {
                bDevice = device;
            }
        }
        if (bDevice != null) {
            bDevice.setBindType(BleUtil.getTypeByBind(DeviceBindType.bindByNO));
            bindDatas.remove(bDevice);
            noBindDatas.add(bDevice);
        }
        notifyBleAdapter();
    }
    private boolean openBle() {
        // With no context or no LE support, a toast is shown and no scan starts.
        if (getContext() == null || !getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            AppToastUtil.showShortToast(getContext(), getString(R.string.updated_tips7));
            return false;
        }
        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled() && getActivity() != null) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getActivity().startActivityForResult(enableBtIntent, 66);
            return false;
        }
        return true;
    }
    /**
     * 搜索事件
     */
    private void searchClick() {
        // A refresh starts from empty lists. Only the connected device is put back at once; the
        // others return as scan results arrive.
        refreshing(true);
        mLeDevices.clear();
        bindDatas.clear();
        noBindDatas.clear();
        if (bindAdapter != null) {
            // The lists were just cleared, so the contains checks fail and the connected device
            // becomes the only bound entry.
            if ( StatusConstants.BLE_CONNECT &&  BLE_CUR_CONNECT != null) {
                BleDevice device = BLE_CUR_CONNECT;
                if (device != null) {

                    if (!mLeDevices.contains(device)) {
                        mLeDevices.add(device);
                    }

                    if (noBindDatas.contains(device)) {
                        noBindDatas.remove(device);
                    }
                    if (!bindDatas.contains(device)) {
                        device.setIsDB(false);
                        if ( StatusConstants.BLE_CONNECT &&  BLE_CUR_CONNECT != null && TextUtils.equals(device.getMac(), BLE_CUR_CONNECT.getMac())) {
                            bindDatas.add(0, device);
                        } else {
                            bindDatas.add(device);
                        }
                    }
                }
            }
            bindAdapter.notifyDataSetChanged();
        }
        if(noBindAdapter != null) {
            noBindAdapter.notifyDataSetChanged();
        }
        // mLeDevices is refilled from the database, but the two lists are not. A stored device
        // shows again only when a scan reports its name and addDevice regroups it through
        // notifyOneBle.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            bleDevices = BleDeviceDataUtils.getInstance(getContext()).getBleDeviceList();
            if(bleDevices != null && bleDevices.size() > 0) {
                for (BleDevice device : bleDevices) {
                    mLeDevices.add(device);
                }
            }
            BleMainProxy.getInstance().scanBle();
            // The spinner is stopped after 3000 ms, SCAN_DURATION, by refreshing(false).
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshing(false);
                }
            }, SCAN_DURATION);
        } else {
            AppToastUtil.showShortToast(getContext(), getString(R.string.ble_no_open));
            LogUtil.d(TAG, "蓝牙未连接");
            refreshing(false);
        }
    }

    /**
     * 设备搜索中
     * @param isRotate
     */
    private void refreshing(boolean isRotate) {
        // The delayed runnable can run after the fragment is detached; this guard keeps it away
        // from views and getString, which needs an attached fragment.
        if ( !isAdded() ) return;
        try {
            mSwipeRefreshLayout.setRefreshing(isRotate);
            // 通过发送入参true或false,设置刷新栏是否可见
            //防止刷新消失
            mSwipeRefreshLayout.setEnabled(!isRotate);
            if (isRotate) {
                tvRefresh.setEnabled(false);
                tvRefresh.setText(getString(R.string.device_search_label));
            } else {
                // The scan is stopped here only while a device is connected; otherwise it is left
                // to BleMainProxy.
                if ( StatusConstants.BLE_CONNECT ) {
                    BleMainProxy.getInstance().stopScanBle();
                }
                tvRefresh.setEnabled(true);
                tvRefresh.setText(getString(R.string.device_refresh_label));
            }
        } catch ( Exception e) { e.printStackTrace();}

    }

    /**
     * Gives the host the same clear-and-rescan path that a swipe or the refresh label triggers.
     */
    public void releaseDevice(){
        searchClick();
    }
    /**
     * Implemented by the host to open device details when the user taps the device that is already
     * connected.
     */
    public interface OnDeviceDetailClickListener {
        public void onDeviceClick();
    }
}
