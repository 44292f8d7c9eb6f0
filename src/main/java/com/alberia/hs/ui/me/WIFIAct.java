/*
 * Sends a Wi-Fi name to the connected BLE device and waits for the device's reply. Confirm checks
 * the connection and the fields, stores the password in BleConstants.TEMP_WIFI_PWD, passes only
 * the name and the device MAC to DeviceCmdUtil.setWifiName, and starts a 10.5 second timeout. The
 * reply arrives as an EventBus MessageEvent. getWifiSetCallback then saves the reported name and
 * password to shared preferences, which prefill the fields next time, and sets
 * IS_WIFI_SET_SUCCESS. The "get" view offers the phone's current SSID as the name.
 */
package com.alberia.hs.ui.me;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonUtil;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DeviceCmdUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.amsu_lib_ble2.util.ThreadManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WIFIAct extends BaseAct {
    private final String TAG = WIFIAct.class.getSimpleName();
    private EditText etName;
    private EditText etPwd;
    /**
     * Set when the device answers with a failure. Together with IS_WIFI_SET_SUCCESS, it tells the
     * timeout check that some answer came.
     */
    private boolean isWifiReplyReceived;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_wifi);

        etName = (EditText) findViewById(R.id.et_wifi_name);
        etPwd = (EditText) findViewById(R.id.et_wifi_pwd);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!StatusConstants.BLE_CONNECT) {
                    AppToastUtil.showShortToast(WIFIAct.this, getString(R.string.unconnected));
                    return;
                }
                CommonUtil.hideSoftKeyboard(WIFIAct.this);
                setWifiInfo();
            }
        });

        findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getConnectWifiSsid();
            }
        });

        EventBus.getDefault().register(this);

        loadWifiInfo();
    }

    private void loadWifiInfo() {
        // The fields start with the name and password saved after the last successful reply.
        String wifi_name = SharedPreferencesUtil.getStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY);
        String wifi_pwd = SharedPreferencesUtil.getStringValueFromSP(BleConstants.BLE_WIFI_PWD_KEY);
        etName.setText(wifi_name);
        etPwd.setText(wifi_pwd);
    }


    private void setWifiInfo() {
        String wifiName = etName.getText().toString().trim();
        if (TextUtils.isEmpty(wifiName)) {
            AppToastUtil.showShortToast(this, getString(R.string.me_wifi_name_toast));
            return;
        }
        String wifiPwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(wifiPwd)) {
            AppToastUtil.showShortToast(this, getString(R.string.me_wifi_pwd_toast));
            return;
        }
        BleConstants.TEMP_WIFI_PWD = wifiPwd;
        //开始保存数据了
        if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
            // Both flags are reset so that a reply from an earlier attempt cannot suppress this
            // attempt's timeout message.
            BleConstants.IS_WIFI_SET_SUCCESS = false;
            isWifiReplyReceived = false;
            loadDialogUtils.startLoading("");
            DeviceCmdUtil.setWifiName(wifiName,StatusConstants.CUR_DEVICE_MAC);
            //开启线程监测数据回传超时
            checkSetWifiTimeOut(WIFIAct.this);
        }


    }

    /**
     * 开启线程监测数据回传超时
     */
    private void checkSetWifiTimeOut(final Activity activity) {
        // The worker sleeps 10500 ms and then checks on the UI thread. It is never cancelled: an
        // early reply just leaves a flag set, so the check does nothing. Replies that arrive after
        // the toast are still handled.
        ThreadManager.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //timeout
                    Thread.sleep(10500);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!BleConstants.IS_WIFI_SET_SUCCESS && !isWifiReplyReceived) {
                                loadDialogUtils.closeDialog();
                                AppToastUtil.showShortToast(activity, getString(R.string.me_wifi_timeout));
                            }
                        }
                    });


                } catch (Exception e) {
                    LogUtil.e(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the main thread, so it may touch the dialog and the views; other message types are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event.messageType) {
            case msgType_Offline_WIFI_Data:
                //获取wifi设置信息
                getWifiSetCallback(event.msg);
                break;
            default:
                break;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    private void getWifiSetCallback(String msg) {
        try {
            // The dialog closes on any reply of this type, even one that is not understood.
            loadDialogUtils.closeDialog();
            if (TextUtils.equals("nodata", msg)) {
                isWifiReplyReceived = true;
                AppToastUtil.showShortToast(this, getString(R.string.me_wifi_fail));
            } else if (msg.contains(",")) {
                String[] split = msg.split(",");
                if (split.length >= 2) {
                    String wifi_name = split[0];
                    // An empty first field, as in ",pwd", counts as failure.
                    if (wifi_name == null || TextUtils.isEmpty(wifi_name)) {
                        isWifiReplyReceived = true;
                        AppToastUtil.showShortToast(this, getString(R.string.me_wifi_fail));
                        return;
                    }
                    String wifi_pwd = split[1];
                    // The device's values, not the typed ones, are saved for loadWifiInfo to show
                    // next time.
                    SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY, wifi_name);
                    SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_PWD_KEY, wifi_pwd);
                    //成功了
                    BleConstants.IS_WIFI_SET_SUCCESS = true;
                    AppToastUtil.showShortToast(this, getString(R.string.me_wifi_complete));
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.toString());
        }
    }

    /**
     * Offers the detected name. The one callback given fills etName and dismisses the dialog; the
     * other button has no callback.
     */
    private void showWifiDialog(final String wifiName) {
        DialogHelper.showHintDialog3(this,
                getString(R.string.wifi_dialog_title),
                wifiName,
                getString(R.string.cancel_label),
                getString(R.string.wifi_input),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        etName.setText(wifiName);
                        dialog.dismiss();
                    }
                },
                null,
                R.color.main_theme_color
        );
    }


    /**
     * 获取当前连接的wifiSsid
     */
    private void getConnectWifiSsid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        if (!TextUtils.isEmpty(ssid)){
            // Only a quoted name longer than 2 characters is offered, with the quotes removed, so
            // "\"Lab\"" becomes Lab; any other value does nothing.
            if (ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                try {
                    showWifiDialog(ssid.substring(1, ssid.length() - 1));
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, e.toString());
                }
            }
        }

    }


}
