/*
 * Shows the user's devices in three non-scrolling lists and starts a Bluetooth connection when an
 * entry is tapped. Each list field feeds its own adapter and is refilled by refreshList.
 * refreshList runs on pull-to-refresh, on a DeviceUpdateEvent, or when the add screen returns
 * data. A tap stores the chosen device in BleMainProxy.BLE_CUR_CONNECT. For type 1 it drops any
 * current link, and for other types it calls connectOtherDevice. Each attempt posts a delayed
 * timeout message to UIHandler, which a connect event or onDestroy removes before its toast can
 * fire.
 */
package com.alberia.hs.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.alberia.hs.R;
import com.alberia.hs.adapter.MyDeviceAdapter;
import com.alberia.hs.entity.DeviceEntity;
import com.alberia.hs.entity.DeviceUpdateEvent;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.main.DeviceInfoActivity;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.view.NonScrollableListView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyDeviceAct extends BaseAct implements SwipeRefreshLayout.OnRefreshListener {


    private final String TAG = MyDeviceAct.class.getSimpleName();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Passed to AddDeviceAct, so it must stay an ArrayList: the click handler casts it to one for
     * putParcelableArrayListExtra, and any other List type would throw ClassCastException there.
     */
    private List<DeviceEntity> datas = new ArrayList<>();
    /**
     * Each of these three lists is handed to its adapter in initListView and afterwards changed
     * only in place (clear, add) followed by notifyDataSetChanged; item clicks look entries up in
     * them by row id.
     */
    private List<DeviceEntity> ecgDatas = new ArrayList<>();
    private List<DeviceEntity> yaDatas = new ArrayList<>();
    private List<DeviceEntity> bmiDatas = new ArrayList<>();
    private NonScrollableListView lvEcg;
    private NonScrollableListView lvYa;
    private NonScrollableListView lvBmi;
    private MyDeviceAdapter bmiAdapter;
    private MyDeviceAdapter yaAdapter;
    private MyDeviceAdapter ecgAdapter;
    private final int REQUEST_EDIT = 105;
    /**
     * Timeout in milliseconds: 10 * 1000 = 10000, so the timeout toast appears 10 s after a
     * connect attempt unless a connect event removes the message first.
     */
    private static final int MAX_SEARCH_TIME = 10 * 1000;
    /**
     * The what code of the delayed timeout message; removeMessages matches on it and drops every
     * queued copy at once, so after two quick taps both pending timeouts are cancelled together.
     */
    private static final int HANDLER_SEARCH_TIMEOUT = 101;
    private UIHandler uiHandler;


    /**
     * initView must run before doRequestGet, because doRequestGet calls notifyDataSetChanged on
     * adapters created in initListView. Registering with EventBus last means events arrive only
     * once the lists and uiHandler exist.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_my_device);
        initView();
        uiHandler = new UIHandler(this);
        doRequestGet();
        EventBus.getDefault().register(this);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeviceUpdateEvent spUpdateEvent) {
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Only connection events are handled; singleValue 0 and 1 pick the toast, and any other
        // value only cancels the pending timeout.
        switch (messageEvent.messageType) {
            case msgType_Connect:
                //取消计时
                if (uiHandler.hasMessages(HANDLER_SEARCH_TIMEOUT)) {
                    uiHandler.removeMessages(HANDLER_SEARCH_TIMEOUT);
                }
                //连接状态变化
                try {
                    if (messageEvent.singleValue == 0) {
                        AppToastUtil.showShortToast(this, getString(R.string.bind_device_p_5));
                    } else if (messageEvent.singleValue == 1) {
                        AppToastUtil.showShortToast(this, getString(R.string.connected));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removing pending timeouts keeps UIHandler from toasting after the screen is gone;
     * unregistering stops event delivery to this destroyed instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (uiHandler.hasMessages(HANDLER_SEARCH_TIMEOUT)) {
            uiHandler.removeMessages(HANDLER_SEARCH_TIMEOUT);
        }
    }

    private void initView() {
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setRightTitle(getString(R.string.add), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyDeviceAct.this, AddDeviceAct.class);
                intent.putParcelableArrayListExtra("myDevices", (ArrayList<? extends Parcelable>) datas);
                // The answer comes back in onActivityResult under REQUEST_EDIT, which refreshes
                // the lists only when the result carries data.
                startActivityForResult(intent, REQUEST_EDIT);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mSwipeRefreshLayout);
        initListView();
    }

    private void initListView() {
        mSwipeRefreshLayout.setColorSchemeResources(R.color.main_theme_color);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        lvEcg = (NonScrollableListView) findViewById(R.id.lv_ecg);
        ecgAdapter = new MyDeviceAdapter(this, ecgDatas);
        lvEcg.setAdapter(ecgAdapter);
        lvEcg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceEntity entity = ecgDatas.get((int) id);
                // Entries in this list go through the type 1 path with its already-connected
                // check; the other two lists pass 7 and 6 and always connect directly.
                onDeviceItemClick(entity, 1);
            }
        });
        lvYa = (NonScrollableListView) findViewById(R.id.lv_ya);
        yaAdapter = new MyDeviceAdapter(this, yaDatas);
        lvYa.setAdapter(yaAdapter);
        lvYa.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceEntity entity = yaDatas.get((int) id);
                onDeviceItemClick(entity, 7);
            }
        });
        lvBmi = (NonScrollableListView) findViewById(R.id.lv_bmi);
        bmiAdapter = new MyDeviceAdapter(this, bmiDatas);
        lvBmi.setAdapter(bmiAdapter);
        lvBmi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceEntity entity = bmiDatas.get((int) id);
                onDeviceItemClick(entity, 6);
            }
        });
    }

    /**
     * Picks a path by type and starts the 10 s timeout before each connect attempt. Type 1 opens
     * the info screen if this MAC is already connected; otherwise it stores the target and drops
     * the current link. Other types connect directly.
     */
    private void onDeviceItemClick(DeviceEntity entity, int deviceType) {
        if (entity == null) {
            AppToastUtil.showShortToast(this, getString(R.string.device_connect_error));
            return;
        }
        if (deviceType == 1) {
            if (StatusConstants.BLE_CONNECT && TextUtils.equals(StatusConstants.CUR_DEVICE_MAC, entity.address)) {
                Intent intent = new Intent(this, DeviceInfoActivity.class);
                // Request code 1009 is not matched in onActivityResult, so returning from the info
                // screen leaves the lists as they are.
                startActivityForResult(intent, 1009);
            } else {
                //开始计时
                uiHandler.sendEmptyMessageDelayed(HANDLER_SEARCH_TIMEOUT, MAX_SEARCH_TIME);
                BleDevice bleDevice = new BleDevice();
                bleDevice.setMac(entity.address);
                bleDevice.setLEName(entity.name);
                bleDevice.type = 1;
                // Set before the disconnect call. No connect call follows in this branch, and when
                // nothing is connected no BLE call is made at all.
                BleMainProxy.BLE_CUR_CONNECT = bleDevice;
                if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
                    BleServiceProxy.getInstance().disconnect(StatusConstants.CUR_DEVICE_MAC);
                }
            }
        } else {
            //开始计时
            uiHandler.sendEmptyMessageDelayed(HANDLER_SEARCH_TIMEOUT, MAX_SEARCH_TIME);
            BleDevice bleDevice = new BleDevice();
            bleDevice.setMac(entity.address);
            bleDevice.setLEName(entity.name);
            bleDevice.type = deviceType;
            BleMainProxy.BLE_CUR_CONNECT = bleDevice;
            BleMainProxy.getInstance().connectOtherDevice(entity.address);
        }
    }


    /**
     * Clearing first is needed because doRequestGet only appends: without it the ECG list would
     * grow from 2 to 4 to 6 entries on successive refreshes. The indicator is switched on and off
     * within this one call because doRequestGet returns at once.
     */
    private void refreshList() {
        ecgDatas.clear();
        yaDatas.clear();
        bmiDatas.clear();
        mSwipeRefreshLayout.setRefreshing(true);
        doRequestGet();
        mSwipeRefreshLayout.setRefreshing(false);
    }


    /**
     * Fills the lists with fixed entries (two ECG, one each for yaDatas and bmiDatas) and notifies
     * each adapter; no request is made.
     */
    private void doRequestGet() {
        ecgDatas.add(new DeviceEntity("心电测试1", 1));
        ecgDatas.add(new DeviceEntity("V6测试1", 2));
        ecgAdapter.notifyDataSetChanged();

        yaDatas.add(new DeviceEntity("血压测试1", 7));
        yaAdapter.notifyDataSetChanged();

        bmiDatas.add(new DeviceEntity("血脂测试1", 6));
        bmiAdapter.notifyDataSetChanged();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT && data != null) {
            refreshList();
        }
    }

    @Override
    public void onRefresh() {
        // onRefresh runs on the UI thread, so this Handler posts to the main looper, and
        // refreshList runs there 500 ms later and ends the pull-to-refresh indicator.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        }, 500);
    }


    /**
     * Inner class, so it can reach the enclosing screen's resources and constants; the stored
     * activity serves only to skip messages once the screen is finishing.
     */
    class UIHandler extends Handler {

        private Activity activity;


        public UIHandler(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // A timeout that fires while the screen is closing is dropped without a toast.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (msg.what == HANDLER_SEARCH_TIMEOUT) {

                    AppToastUtil.showShortToast(MyDeviceAct.this, getString(R.string.network_timeout));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
