/*
 * Connects to a Bluetooth scale through QNBleApi, shows weight readings live, and after the first
 * complete measurement opens DataBmiSaveAct with the weight and one reading from the result.
 * initData prepares the user, registers the data, connection and discovery listeners, then starts
 * scanning. Each discovered device is connected with that user. onConnected swaps the loading
 * layer for the data layer. Weight updates refresh lastWeight until a full result arrives, and
 * then the screen forwards and finishes. onDestroy disconnects, detaches the listeners and stops
 * scanning; the top-bar button leaves for manual entry instead.
 */
package com.alberia.hs.ui.data;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonDataUtil;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.listener.QNScaleDataListener;
import com.yolanda.health.qnblesdk.out.QNBleApi;
import com.yolanda.health.qnblesdk.out.QNBleBroadcastDevice;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNBleKitchenDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;
import com.yolanda.health.qnblesdk.out.QNUser;

import java.util.Date;
import java.util.List;

public class DataBmiTestAct extends BaseAct {
    private TextView tvWeight,tvBmi;
    private View loadingView,dataView;
    private QNBleApi mQNBleApi;
    private QNUser qnUser = null;
    /**
     * Set only in onConnected; it is the device that doDisconnect later asks the API to drop.
     */
    private QNBleDevice curDevice;
    private boolean isScanning;
    /**
     * Most recent live weight; it stays 0 if no reading arrives before the full result, and 0 is
     * then what gets forwarded.
     */
    private float lastWeight;
    /**
     * Makes the handling in onGetScaleData run once, even if the scale sends more results before
     * finish takes effect.
     */
    private boolean hasGetData = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_bmi_test);
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BleMainProxy.BLE_CUR_CONNECT = null;
        // The disconnect is requested while the listeners are still attached; the next three lines
        // then detach them so later scale events no longer reach this destroyed screen.
        doDisconnect();
        mQNBleApi.setBleConnectionChangeListener(null);
        mQNBleApi.setDataListener(null);
        mQNBleApi.setBleDeviceDiscoveryListener(null);
        mQNBleApi.stopBleDeviceDiscovery(new QNResultCallback() {
            @Override
            public void onResult(int code, String msg) {
                Log.d("ScanActivity", "stop code:" + code + ";msg:" + msg);
            }
        });
    }

    private void initView() {
        topbarView = (TopbarView)findViewById(R.id.topbar);
        // Opens manual entry and finishes this screen, so onDestroy stops the scan and disconnects
        // rather than leaving it running behind the new screen.
        topbarView.setRightTitle(getString(R.string.shoudong), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DataBmiTestAct.this,DataWeightAct.class));
                finish();
            }
        });
        loadingView = findViewById(R.id.loading_layer);
        dataView = findViewById(R.id.data_layer);
        tvWeight = findViewById(R.id.tv_weight);
        tvBmi = findViewById(R.id.tv_bmi);
    }

    private void initData(){
        // The API instance must be assigned first because createQNUser calls buildUser on it.
        mQNBleApi = QNBleApi.getInstance(this);
        qnUser = createQNUser();
        initUserData();

        mQNBleApi.setBleConnectionChangeListener(new QNBleConnectionChangeListener() {
            @Override
            public void onConnecting(QNBleDevice device) {

            }

            @Override
            public void onConnected(QNBleDevice device) {
                // Only the connected device is remembered; discovery may report several, but
                // disconnect acts on the last one that connected.
                curDevice = device;
                loadingView.setVisibility(View.GONE);
                dataView.setVisibility(View.VISIBLE);
                AppToastUtil.showShortToast(DataBmiTestAct.this,getString(R.string.connected));
            }

            @Override
            public void onServiceSearchComplete(QNBleDevice device) {

            }

            @Override
            public void onDisconnecting(QNBleDevice device) {

            }

            @Override
            public void onDisconnected(QNBleDevice device) {
                AppToastUtil.showShortToast(DataBmiTestAct.this, getString(R.string.bind_device_p_5));
            }

            @Override
            public void onConnectError(QNBleDevice device, int errorCode) {

            }
        });

        mQNBleApi.setBleDeviceDiscoveryListener(new QNBleDeviceDiscoveryListener() {

            @Override
            public void onDeviceDiscover(QNBleDevice device) {
                //发现设备后，立即连接
                mQNBleApi.connectDevice(device, qnUser, new QNResultCallback() {
                    @Override
                    public void onResult(int code, String msg) {
                        Log.d("ConnectActivity", "连接设备返回:" + msg);
                    }
                });
            }

            @Override
            public void onBroadcastDeviceDiscover(QNBleBroadcastDevice device) {

            }

            @Override
            public void onKitchenDeviceDiscover(QNBleKitchenDevice device) {

            }

            @Override
            public void onStartScan() {
                isScanning = true;
            }

            @Override
            public void onStopScan() {
                isScanning = false;
            }

            @Override
            public void onScanFail(int errorCode) {
                isScanning = false;
            }
        });
        // Scanning starts only after all three listeners are registered, so early discoveries and
        // data are not missed.
        mQNBleApi.startBleDeviceDiscovery(new QNResultCallback() {
            @Override
            public void onResult(int code, String msg) {
                Log.d("ScanActivity", "code:" + code + ";msg:" + msg);
                // Any code other than OK is shown to the user as the returned message text.
                if (code != CheckStatus.OK.getCode()) {
                    AppToastUtil.showShortToast(DataBmiTestAct.this, msg);
                }
            }
        });

    }


    /**
     * 创建用户信息
     */
    private QNUser createQNUser() {
        UserInfoEntity user = UserUtil.getUser();
        if (user != null) {
            // Gender equal to USER_SEX_MALE maps to "male"; every other value maps to "female".
            String sex = user.gender == Constants.USER_SEX_MALE ? "male" : "female";
            // Height is truncated to int, e.g. 172.8 becomes 172.
            qnUser = mQNBleApi.buildUser(String.valueOf(user.id), (int) user.height,
                    sex, new Date(user.birthday), new QNResultCallback() {
                        @Override
                        public void onResult(int code, String msg) {
                            Log.d("ConnectActivity", "创建用户信息返回:" + msg);
                        }
                    });
        }
        // Returns the field, which is still null when UserUtil has no user.
        return qnUser;
    }

    /**
     * 断开连接
     */
    private void doDisconnect() {
        mQNBleApi.disconnectDevice(curDevice, new QNResultCallback() {
            @Override
            public void onResult(int code, String msg) {
                Log.d("ConnectActivity", "断开连接设备返回:" + msg);
            }
        });
    }

    /**
     * 监听返回的数据
     */
    private void initUserData() {
        mQNBleApi.setDataListener(new QNScaleDataListener() {

            @Override
            public void onGetStoredScale(QNBleDevice qnBleDevice, List<QNScaleStoreData> list) {
            }

            @Override
            public void onGetScaleData(QNBleDevice device, QNScaleData data) {
                Log.d("ConnectActivity", "收到测量数据");
                if (!hasGetData) {
                    hasGetData = true;
                    // Item index 3 is the reading the log labels as body fat; the same index is
                    // read again below.
                    Log.d("ConnectActivity", "收到体脂肪:" + data.getItem(3).getValue());
                    // The value is passed through getFloatValue with argument 1 before being shown
                    // and forwarded under the key "bfr".
                    float bfr = CommonDataUtil.getFloatValue((float) data.getItem(3).getValue(), 1);
                    tvBmi.setText(String.valueOf(bfr));

                    Intent intent = new Intent(DataBmiTestAct.this,DataBmiSaveAct.class);
                    // The weight is the last live reading, not a value taken from the final result
                    // data.
                    intent.putExtra("weight", lastWeight);
                    intent.putExtra("bfr", bfr);
                    startActivity(intent);

                    // Finishing triggers onDestroy, which disconnects the scale and stops
                    // scanning.
                    finish();
                }
            }

            @Override
            public void onGetUnsteadyWeight(QNBleDevice device, double weight) {
                //收到体重数值
                Log.d("ConnectActivity", "体重是:" + weight);
                // Each live reading overwrites the previous one, narrowed from double to float.
                lastWeight = (float) weight;
                tvWeight.setText(String.valueOf(lastWeight));
            }

            @Override
            public void onGetElectric(QNBleDevice device, int electric) {
                //收到电池电量百分比
                Log.d("ConnectActivity", "收到电池电量百分比:" + electric);
            }

            @Override
            public void onScaleStateChange(QNBleDevice device, int state) {
                //秤的连接状态
                Log.d("ConnectActivity", "秤的连接状态是:" + state);
            }

            @Override
            public void onScaleEventChange(QNBleDevice device, int event) {
                //秤返回的事件
                Log.d("ConnectActivity", "秤返回的事件是:" + event);
            }
        });
    }

}
