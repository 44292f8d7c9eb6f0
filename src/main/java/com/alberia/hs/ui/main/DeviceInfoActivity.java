/*
 * Shows details of the currently connected Bluetooth device and lets the user query it, unbind it,
 * set up Wi-Fi or open the firmware upgrade screen. Device data is read from the static
 * BleMainProxy and StatusConstants state. EventBus messages, registered in onCreate and
 * unregistered in onDestroy, refresh the battery and device info and show device info text. On
 * release, an event clears the shared state and finishes the screen with the MAC as its result. On
 * each resume while connected, the model number and hardware version are posted to the version
 * endpoint. The reply fills the update fields that the upgrade screen later receives as extras.
 */
package com.alberia.hs.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.me.WIFIAct;
import com.alberia.hs.utils.CommonUtil;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DeviceCmdUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceInfoActivity extends BaseAct implements View.OnClickListener
{
    private TextView tvDeviceElectric;
    private TextView tvDeviceDevicename;
    private String address;
    private TextView tvDeviceHardware;
    private TextView tvDeviceSoftware;
    private final String TAG = "DeviceInfoActivity";
    /**
     * Device-type label sent as parent1 in the version request. loadDeviceInfo sets it from the
     * device name prefix; it stays empty when neither prefix matches.
     */
    private String deviceParamsName = "";
    private TextView tvNew;
    /**
     * Update state filled by parseVersionInf and passed to DeviceUpdateAct when the upgrade row is
     * clicked.
     */
    private boolean isNeedUpdate = false;
    private String newFirmware;
    private String newFirmwarePath;
    private boolean qiangzhi = false;
    private View wifiLayer;
    private String remark;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        tvDeviceElectric = (TextView)findViewById(R.id.tv_device_electric);
        tvDeviceDevicename = (TextView)findViewById(R.id.tv_device_devicename);
        tvDeviceDevicename.setOnClickListener(this);
        tvDeviceHardware = (TextView)findViewById(R.id.tv_device_hardware);
        tvDeviceSoftware = (TextView)findViewById(R.id.tv_device_software);
        tvNew = (TextView)findViewById(R.id.tv_new);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.upgrade_layer).setOnClickListener(this);
        wifiLayer = findViewById(R.id.wifi_layer);
        wifiLayer.setOnClickListener(this);
        findViewById(R.id.tv_unbind).setOnClickListener(this);
        // initData runs before onResume, so deviceParamsName is already set when the version
        // request is built.
        initData();
        EventBus.getDefault().register(this);
    }

    protected void initData()
    {
        loadDeviceInfo();
    }

    @Override protected void onResume()
    {
        super.onResume();
        // Both conditions are needed because the model number and hardware version are read from
        // the connected device object.
        if (StatusConstants.BLE_CONNECT && null != BleMainProxy.BLE_CUR_CONNECT)
        {
            doRequestGetVersion(BleMainProxy.BLE_CUR_CONNECT.getModelNumber(),
                    BleMainProxy.BLE_CUR_CONNECT.getHardWareVersion());
        }
    }

    /**
     * Handlers run on the main thread, so they can update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event)
    {
        switch (event.messageType)
        {
            case msgType_BatteryPercent:
                tvDeviceElectric.setText(String.valueOf(event.singleValue) + "%");
                break;
            case msgType_DEVICE_INFO:
                loadDeviceInfo();
                break;
            case device_info:
                showDeviceInfo(event.msg);
                break;
            case msgType_RELEASE:
                // Clears the static connection and the stored Wi-Fi name and password, so later
                // screens see no bound device.
                BleMainProxy.BLE_CUR_CONNECT = null;
                BleConstants.CONNECT_IN_DB = false;
                SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_NAME_KEY, "");
                SharedPreferencesUtil.putStringValueFromSP(BleConstants.BLE_WIFI_PWD_KEY, "");
                AppToastUtil.showShortToast(DeviceInfoActivity.this,
                        getString(R.string.forget_device));
                Intent intent = new Intent();
                intent.putExtra("address", address);
                // Result code 1 with the MAC goes back to BleDeviceActivity, whose request 1009
                // handler releases the device in its list fragment.
                setResult(1, intent);
                finish();
                break;
            default:
                break;
        }
    }

    private void loadDeviceInfo()
    {
        BleDevice currentDevice = BleMainProxy.BLE_CUR_CONNECT;
        if (currentDevice != null)
        {
            // A negative stored battery value is shown as 0; for example, -1 gives "0%".
            int currentBattery = StatusConstants.CUR_BATTERY_VALUE < 0 ? 0 :
                    StatusConstants.CUR_BATTERY_VALUE;
            tvDeviceElectric.setText(String.valueOf(currentBattery) + "%");
            // Kept so the release handler can return this MAC as its result.
            address = currentDevice.getMac();
            tvDeviceDevicename.setText(currentDevice.getLEName());//设备名称
            tvDeviceHardware.setText(currentDevice.getHardWareVersion());
            tvDeviceSoftware.setText(currentDevice.getSoftWareVersion());
            // A name matching neither prefix leaves the Wi-Fi row's visibility and
            // deviceParamsName as they were.
            if (currentDevice.getLEName().startsWith("AMSU_E"))
            {
                wifiLayer.setVisibility(View.GONE);
                deviceParamsName = "心电衣";
            }
            else if (currentDevice.getLEName().startsWith("AMSU_P"))
            {
                wifiLayer.setVisibility(View.VISIBLE);
                deviceParamsName = "心电帖";
            }
        }
    }

    private void showDeviceInfo(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.device_info));
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.confirm_label),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    public void unBindDevice()
    {
        // Only sends the release command. The screen closes when a msgType_RELEASE event arrives,
        // not at this point.
        if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC))
        {
            DeviceCmdUtil.sendReleaseBle(StatusConstants.CUR_DEVICE_MAC);
        }
        else
        {
            AppToastUtil.showShortToast(this, getString(R.string.ble_has_no_connect));
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_device_devicename:
                // Only sends the info command. The dialog appears once a device_info event
                // arrives.
                if (StatusConstants.BLE_CONNECT && !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC))
                {
                    DeviceCmdUtil.sendDeviceInfo(StatusConstants.CUR_DEVICE_MAC);
                }
                break;
            case R.id.tv_unbind:
                unBindDevice();
                break;
            case R.id.wifi_layer:
                startActivity(new Intent(this, WIFIAct.class));
                break;
            case R.id.upgrade_layer:
                // Carries the last parsed version state to the upgrade screen. The returned result
                // is handled under request 1001 in onActivityResult.
                Intent intent = new Intent(this, DeviceUpdateAct.class);
                intent.putExtra("isNeedUpdate", isNeedUpdate);
                intent.putExtra("newFirmware", newFirmware);
                intent.putExtra("newFirmwarePath", newFirmwarePath);
                intent.putExtra("qiangzhi", qiangzhi);
                intent.putExtra("remark", remark);
                startActivityForResult(intent, 1001);
                break;
        }
    }

    private void showClearDialog()
    {
        DialogHelper.showHintDialog3(this, getString(R.string.remove_label),
                getString(R.string.remove_label2), getString(R.string.cancel_label),
                getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which)
                    {
                        if (StatusConstants.BLE_CONNECT &&
                                !TextUtils.isEmpty(StatusConstants.CUR_DEVICE_MAC))
                        {
                            dialog.dismiss();
                        }
                        else
                        {
                            AppToastUtil.showShortToast(DeviceInfoActivity.this,
                                    getString(R.string.ble_has_no_connect));
                        }
                    }
                }, null, R.color.main_theme_color);
    }

    /**
     * 获取版本信息
     */
    public void doRequestGetVersion(String flowdeviceNumber, String flowdeviceVersion)
    {
        // Parameter mapping: parent1 is the type label, parent2 the model number and parent3 the
        // hardware version.
        HashMap<String, Object> params = new HashMap<>();
        params.put("parent1", deviceParamsName);
        params.put("parent2", flowdeviceNumber);
        params.put("parent3", flowdeviceVersion);
        OkHttpManager.getInstance()
                .postByAsyn(HttpConstants.GET_DEVICE_VERSION, params, new OkHttpManager.OkHttpCallback()
                {
                    @Override
                    public void onSuccess(Call call, String result)
                    {

                        // Any parse error, including a missing errDesc array, is only logged and
                        // leaves the update fields unchanged.
                        try
                        {
                            LogUtil.d(TAG, "doRequestGetVersion:" + result);
                            JSONObject jsonObject = new JSONObject(result);
                            int status = jsonObject.optInt("status");
                            // Status 0 is the success path; any other value only shows a toast.
                            if (status == 0)
                            {
                                String newFirmware = "";
                                String newFirmwarePath = "";
                                String forcedFirmware = "";
                                String remark = "";
                                JSONArray errDesc = jsonObject.optJSONArray("errDesc");
                                // The first errDesc entry holds the latest firmware, its download
                                // path under the key "parth" and a remark. A missing first entry
                                // leaves these three values empty.
                                JSONObject firstObj = errDesc.optJSONObject(0);
                                if (firstObj != null)
                                {
                                    newFirmware = firstObj.optString("firmware");
                                    newFirmwarePath = firstObj.optString("parth");
                                    remark = firstObj.optString("remark");
                                }
                                // The second entry holds the forced firmware version, which is
                                // also stored in shared preferences. A missing second entry leaves
                                // forcedFirmware empty and the stored value untouched.
                                JSONObject secondObj = errDesc.optJSONObject(1);
                                if (secondObj != null)
                                {
                                    forcedFirmware = secondObj.optString("forcedFirmware");
                                    SharedPreferencesUtil.putStringValueFromSP(
                                            BleConstants.FORCED_FIRMWARE_KEY, forcedFirmware);
                                }
                                parseVersionInf(newFirmware, newFirmwarePath, forcedFirmware,
                                        remark);
                            }
                            else
                            {
                                AppToastUtil.showShortToast(DeviceInfoActivity.this,
                                        "获取固件版本失败");
                            }

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.e(TAG, e.toString());
                        }
                    }

                    @Override
                    public void onFailure(IOException e)
                    {
                        e.printStackTrace();
                        Log.e(TAG, e.toString());
                    }
                });
    }

    private void parseVersionInf(String newFirmware, String newFirmwarePath, String forcedFirmware,
                                 String remark)
    {
        // The fields are stored before the checks, so the upgrade screen receives them even when
        // no update is flagged.
        this.newFirmwarePath = newFirmwarePath;
        this.newFirmware = newFirmware;
        this.remark = remark;
        // Without both a version and a path, no update is offered; qiangzhi then keeps its earlier
        // value.
        if (TextUtils.isEmpty(newFirmware) || TextUtils.isEmpty(newFirmwarePath))
        {
            isNeedUpdate = false;
        }
        else
        {
            //最新版本和当前版本，需不需要固件升级
            if (BleMainProxy.BLE_CUR_CONNECT != null)
            {
                String curFirmware = BleMainProxy.BLE_CUR_CONNECT.getSoftWareVersion();
                // Both flags take compareVersion's result for the current software version,
                // compared against the latest version and the forced version respectively.
                isNeedUpdate = CommonUtil.compareVersion(curFirmware, newFirmware);
                qiangzhi = CommonUtil.compareVersion(curFirmware, forcedFirmware);
            }
        }
        tvNew.setVisibility(isNeedUpdate ? View.VISIBLE : View.GONE);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001)
        {
            // Any returned data from the upgrade screen hides the new-version marker, whatever the
            // result code.
            if (data != null)
            {
                tvNew.setVisibility(View.GONE);
            }
        }
    }
}
