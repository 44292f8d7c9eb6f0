/*
 * Shows the summary of the run held in MPApp.curSportData (time, distance, pace, and a map or an
 * indoor image), then collects heart-rate recovery samples from BLE events while the screen stays
 * open. Saving disconnects the device and starts the upload. When an ECG file exists it is
 * uploaded first, and the server's errDesc from that upload becomes the ec field of the sport-add
 * request. A successful add clears the local cache and opens RunReportAct with the returned id.
 * Network failures and non-OK replies write the whole record as JSON under SPORT_CACHE_KEY so it
 * is kept. Deleting clears both the global record and that cache.
 */
package com.alberia.hs.ui.sport;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.maps.model.LatLng;
import com.alberia.hs.MPApp;
import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonDataUtil;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.utils.RunUtil;
import com.alberia.hs.utils.SportUtils;
import com.alberia.hs.view.FaceChooseView;
import com.alberia.hs.view.LinearChart;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class RunSaveAct extends BaseAct implements View.OnClickListener {
    private final String TAG = "RunSaveAct";
    private TextView tvSave;
    private TextView tvTime;
    private TextView tvDis;
    private TextView tvSpeed;
    private View mapView;
    private View indoorView;
    private ArrayList<LatLng> mLatLngList;
    private String sportLeName;
    private TextView tvFeel;
    private FaceChooseView faceChooseView;
    private TextView titleHintProTv;
    private LinearChart mHeartRecoverLinearChart;
    /**
     * Recovery samples from msgType_Synthesize events, capped at 31; the chart receives this same
     * list, and doRequestAddSport serializes it into hrrecoveryarr.
     */
    private ArrayList<Integer> heartList = new ArrayList<>();
    /**
     * Set when the user taps save, just before the app disconnects, so the connect event with
     * value 0 that follows does not raise the disconnect toast.
     */
    private boolean isInitiativeDisconnected = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_run_save);
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initData; the two assignments below reset static
        // connection state that BleMainProxy and BleConstants hold across screens.
        EventBus.getDefault().unregister(this);
        Log.w(TAG, "onDestroy");
        BleMainProxy.BLE_CUR_CONNECT = null;
        BleConstants.CONNECT_IN_DB = false;
    }

    private void initView() {
        topbarView = (TopbarView) findViewById(R.id.topbar);
        // The left topbar icon discards the run instead of navigating back, and only does so after
        // a confirmation dialog.
        topbarView.setLeftIcon(R.drawable.shanchu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delSportReocrd();
            }
        });

        tvSave = (TextView) findViewById(R.id.tv_save);
        tvSave.setOnClickListener(this);
        tvTime = (TextView) findViewById(R.id.tv_time2);
        tvDis = (TextView) findViewById(R.id.tv_dis);
        tvSpeed = (TextView) findViewById(R.id.tv_speed);
        mapView = findViewById(R.id.fragments);
        indoorView = findViewById(R.id.iv_indoor);
        tvFeel = (TextView) findViewById(R.id.tv_remark);
        faceChooseView = (FaceChooseView) findViewById(R.id.face_view);
        titleHintProTv = (TextView) findViewById(R.id.titleHintProTv);
        mHeartRecoverLinearChart = (LinearChart) findViewById(R.id.mHeartRecoverLinearChart);
        // The chart gets the empty list now; each later sample passes the same list again so the
        // chart redraws with all values.
        mHeartRecoverLinearChart.addData(heartList);
    }

    /**
     * Adds MapFrag with the decoded path and is_start_location false; the instanceof check avoids
     * adding a second MapFrag when the FragmentManager already holds one in the container, for
     * example one restored after recreation.
     */
    private void initMap() {
        if (getSupportFragmentManager().findFragmentById(R.id.fragments) instanceof MapFrag) {
            return;
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        MapFrag mapFrag = new MapFrag();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_start_location", false);
        // loadSportData sets mLatLngList to a non-null list, at least empty, before calling this
        // method.
        bundle.putParcelableArrayList("path_key", mLatLngList);
        mapFrag.setArguments(bundle);
        fragmentTransaction.add(R.id.fragments, mapFrag);
        fragmentTransaction.commit();
    }

    private void initData() {
        // Registered before the data loads so connect and heart-rate events reach onMessageEvent;
        // onDestroy unregisters.
        EventBus.getDefault().register(this);
        loadDialogUtils = new LoadDialogUtils(this);
        sportLeName = getIntent().getStringExtra("leName");

        // The title hint and the save label depend on the BLE connection state at the moment the
        // screen opens; onMessageEvent later switches the label to plain save once 31 samples are
        // collected.
        titleHintProTv.setText(getString(StatusConstants.BLE_CONNECT ? R.string.training_value_12 : R.string.training_value_13));
        tvSave.setText(getString(StatusConstants.BLE_CONNECT ? R.string.save_by_hr : R.string.save));
        loadSportData();
    }

    private void loadSportData() {
        // With no current record the views keep their layout defaults and no map is added.
        if (MPApp.curSportData == null) {
            return;
        }

        Gson gson = new Gson();

        String timeStr = RunUtil.INSTANCE.formatMiss(MPApp.curSportData.time);
        tvTime.setText(timeStr);
        // A distance of zero or less leaves the distance text as laid out; otherwise the value is
        // divided by 1000 and given to getFloatValue with one digit.
        if (MPApp.curSportData.distance > 0) {
            float distance = CommonDataUtil.getFloatValue(MPApp.curSportData.distance / 1000, 1);
            tvDis.setText(String.valueOf(distance));
        }
        String paceStr;
        // Pace value 0 shows a zeroed pace, -1 shows the null-value string, and any other value is
        // formatted by secondTime.
        if (MPApp.curSportData.aae == 0) {
            paceStr = "00'00''";
        } else if (MPApp.curSportData.aae == -1) {
            paceStr = getString(R.string.null_value);
        } else {
            paceStr = RunUtil.INSTANCE.secondTime(MPApp.curSportData.aae);
        }
        tvSpeed.setText(paceStr);

        // 室内和户外
        if (MPApp.curSportData.state == Constants.SPORT_TYPE_INDOOR) {
            // Indoor runs hide the map container and show a static view; no path is parsed and no
            // fragment is added.
            mapView.setVisibility(View.GONE);
            indoorView.setVisibility(View.VISIBLE);
        } else {
            mapView.setVisibility(View.VISIBLE);
            indoorView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(MPApp.curSportData.latitudeLongitude)) {
                // latitudeLongitude holds a JSON array of LatLng, rebuilt into a list through the
                // TypeToken; an empty string skips parsing and leaves the list null until the
                // check below.
                mLatLngList = gson.fromJson(MPApp.curSportData.latitudeLongitude, new TypeToken<List<LatLng>>() {
                }.getType());
            }

            if (mLatLngList == null) {
                mLatLngList = new ArrayList<>();
            }
            initMap();
        }
    }

    /**
     * On confirm it disconnects, drops the in-memory record and blanks the cached JSON, so the run
     * is gone from both places; only the positive-button callback is supplied.
     */
    private void delSportReocrd() {
        DialogHelper.showHintDialog3(this, getString(R.string.run_exit2), getString(R.string.cancel_label),
                getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        BleMainProxy.getInstance().disconnectDevice();
                        MPApp.curSportData = null;
                        SharedPreferencesUtil.putStringValueFromSP(Constants.SPORT_CACHE_KEY, "");
                        finish();
                    }
                }, null, R.color.main_theme_color);
    }

    /**
     * Delivered on the main thread, so the views and toasts below can be used directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent msgEvent) {
        switch (msgEvent.messageType) {
            case msgType_Connect:
                // Value 0 toasts unless the disconnect came from tapping save; value 1 toasts that
                // the device is connected.
                if (msgEvent.singleValue == 0) {
                    if (!isInitiativeDisconnected)
                    AppToastUtil.showShortToast(this, getString(R.string.bind_device_p_5));
                } else if (msgEvent.singleValue == 1) {
                    AppToastUtil.showShortToast(this, getString(R.string.connected));
                }
                break;
            case msgType_Synthesize:
                // Events without a Synthesize payload are ignored.
                if (msgEvent.Synthesize == null) return;
                // 收集心率恢复数据，最多31个
                int finalHeart = msgEvent.Synthesize.hr;
                // Samples are added while size is under 31; after the 31st add, size is 31, so the
                // 32nd and later events go to the else branch, drop their value and switch the
                // button to the plain save label.
                if (heartList.size() < 31) {
                    heartList.add(finalHeart);
                } else {
                    tvSave.setText(getString(R.string.save));
                }
                // Redraws with the whole list on every event, including those past the cap.
                mHeartRecoverLinearChart.addData(heartList);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_save:
                isInitiativeDisconnected = true;
                //断开蓝牙连接
                BleMainProxy.getInstance().disconnectDevice();

                // Runs regardless of the disconnect outcome; the loading dialog started there
                // stays open until a request callback closes it.
                uploadSportData();
                break;
        }
    }

    /**
     * Shows the loading dialog, then uploads the ECG file when a path is recorded, or else adds
     * the record directly with an empty ec.
     */
    private void uploadSportData() {
        if (MPApp.curSportData == null) {
            return;
        }
        try {
            loadDialogUtils.startLoading(getString(R.string.upload_sport_data));
            String ecFilePath = MPApp.curSportData.ecFilePath;
            if (!TextUtils.isEmpty(ecFilePath)) {
                File ecFile = new File(ecFilePath);
                doRequestUpload(ecFile);
            } else {
                doRequestAddSport("");
            }
        } catch (Exception e) {
            // Covers exceptions thrown while the requests are being started; asynchronous errors
            // are handled in the callbacks.
            AppToastUtil.showShortToast(this, getString(R.string.network_error));
            loadDialogUtils.closeDialog();
            e.printStackTrace();
            LogUtil.e(TAG, "uploadSportData error:" + e.toString());
        }
    }

    /**
     * Stores the full record as JSON under SPORT_CACHE_KEY; a successful add or a confirmed delete
     * blanks this key.
     */
    private void uploadFailSaveCache() {
        if (MPApp.curSportData == null) {
            return;
        }
        Gson gson = new Gson();
        String sportJson = gson.toJson(MPApp.curSportData);
        //需要先把实体保存到本地
        SharedPreferencesUtil.putStringValueFromSP(Constants.SPORT_CACHE_KEY, sportJson);
    }

    /**
     * A path whose file no longer exists falls back to adding the record with an empty ec.
     */
    public void doRequestUpload(File ecFile) {
        if (ecFile.exists()) {
            HashMap<String, File> fileMap = new HashMap<>();
            fileMap.put("ecFile", ecFile);

            // Multipart post with no form fields and the file under the part name ecFile.
            OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_ECG_URL, new HashMap<>(), fileMap, new OkHttpManager.OkHttpCallback() {
                @Override
                public void onSuccess(Call call, String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int retCode = jsonObject.optInt("ret");
                        // On ret 200, errDesc carries the value saved as ec; the chained add
                        // request keeps the loading dialog open until its own callback.
                        if (retCode == 200) {
                            String errDescStr = jsonObject.optString("errDesc");
                            if (errDescStr == null) {
                                errDescStr = "";
                            }
                            doRequestAddSport(errDescStr);
                        } else {
                            AppToastUtil.showShortToast(RunSaveAct.this, getString(R.string.network_error));
                            loadDialogUtils.closeDialog();
                            uploadFailSaveCache();
                        }
                    } catch (Exception e) {
                        AppToastUtil.showShortToast(RunSaveAct.this, getString(R.string.network_error));
                        loadDialogUtils.closeDialog();
                        e.printStackTrace();
                        LogUtil.e(TAG, "doRequestUpload error:" + e.toString());
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    LogUtil.i(TAG, "onError:" + e);
                    loadDialogUtils.closeDialog();
                    AppToastUtil.showShortToast(RunSaveAct.this, getString(R.string.network_error));
                    uploadFailSaveCache();
                }
            });
        } else {
            doRequestAddSport("");
        }
    }

    /**
     * Copies ec, the recovery list, device versions, and the chosen face, reasons and note into
     * the global record, then posts the fields as a form map.
     */
    public void doRequestAddSport(String ecPathUploadResult) {
        if (MPApp.curSportData == null) {
            return;
        }
        MPApp.curSportData.ec = ecPathUploadResult;

        // Date fields come from the run's timestamp, not the current time; Calendar months start
        // at 0, so March gives 2 and is sent as 3, and the quarter is derived from that 1-based
        // month.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(MPApp.curSportData.timestamp);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int quarter = SportUtils.getQuater(month);

        // hrrecoveryarr is written only when samples exist; otherwise the record keeps its
        // previous value.
        if (heartList.size() > 0) {
            Gson gson = new Gson();
            MPApp.curSportData.hrrecoveryarr = gson.toJson(heartList);
        }
        // Versions are read only while a device is still referenced; onDestroy clears that
        // reference.
        if (BleMainProxy.BLE_CUR_CONNECT != null) {
            MPApp.curSportData.hardwareVersion = BleMainProxy.BLE_CUR_CONNECT.getHardWareVersion();
            MPApp.curSportData.firmwareVersion = BleMainProxy.BLE_CUR_CONNECT.getModelNumber();
        }
        String dateFormat = DateUtil.getTimeFormat(MPApp.curSportData.timestamp, getString(R.string.date_sport_sportdateFormat), Locale.CHINA);
        MPApp.curSportData.userStatus = (faceChooseView.getSelectFace());
        List<String> selectReason = faceChooseView.getSelectReason();
        if (selectReason != null && selectReason.size() > 0) {
            Gson gson = new Gson();
            MPApp.curSportData.userStatusReason = gson.toJson(selectReason);
        }
        MPApp.curSportData.userStatusRecord = (tvFeel.getText().toString());

        Map<String, Object> params = new HashMap<>();
        params.put("time", MPApp.curSportData.time);
        params.put("timestamp", MPApp.curSportData.timestamp);
        params.put("distance", MPApp.curSportData.distance);
        params.put("calorie", MPApp.curSportData.calorie);
        // A pace of 0 is sent as 1800 instead, so aae 0 becomes 1800 while aae 300 stays 300; -1
        // passes through unchanged.
        params.put("aae", MPApp.curSportData.aae == 0 ? 1800 : MPApp.curSportData.aae);
        params.put("maxae", MPApp.curSportData.maxae == 0 ? 1800 : MPApp.curSportData.maxae);
        params.put("minae", MPApp.curSportData.minae == 0 ? 1800 : MPApp.curSportData.minae);
        params.put("ahr", MPApp.curSportData.ahr);
        params.put("maxhr", MPApp.curSportData.maxhr);
        params.put("minhr", MPApp.curSportData.minhr);
        params.put("userStatus", MPApp.curSportData.userStatus);
        params.put("userStatusReason", MPApp.curSportData.userStatusReason);
        params.put("ec", ecPathUploadResult);
        params.put("sportType", MPApp.curSportData.state);
        params.put("cadence", MPApp.curSportData.cadence);
        params.put("ae", MPApp.curSportData.ae);
        params.put("hr", MPApp.curSportData.hr);
        params.put("hrrecoveryarr", MPApp.curSportData.hrrecoveryarr);
        params.put("userStatusRecord", MPApp.curSportData.userStatusRecord);
        params.put("latitudeLongitude", MPApp.curSportData.latitudeLongitude);
        params.put("ecabnormalkm", MPApp.curSportData.ecabnormalkm);
        params.put("year", year);
        params.put("month", month);
        params.put("quarter", quarter);
        params.put("week", week);
        params.put("day", day);
        params.put("sportdateFormat", dateFormat);
        params.put("classify", "1");
        params.put("phoneModel", Build.MODEL);
        params.put("version", CommonUtil.getVersionName(this));
        params.put("hardwareVersion", MPApp.curSportData.hardwareVersion);
        params.put("firmwareVersion", MPApp.curSportData.firmwareVersion);
        OkHttpManager.getInstance().postByAsyn(HttpConstants.SPORT_ADD_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                try {
                    LogUtil.d(TAG, result);
                    loadDialogUtils.closeDialog();
                    JSONObject jsonObject = new JSONObject(result);
                    int retCode = jsonObject.optInt("ret");
                    // On the OK code, errDesc holds the new record id as an integer; it is stored
                    // on the record, the cache is blanked, and the report screen opens with the id
                    // as a string before this screen finishes.
                    if (retCode == HttpConstants.serverRequestOK) {
                        int sportId = jsonObject.optInt("errDesc");
                        MPApp.curSportData.id = sportId;
                        SharedPreferencesUtil.putStringValueFromSP(Constants.SPORT_CACHE_KEY, "");
                        Intent intent = new Intent(RunSaveAct.this, RunReportAct.class);
                        intent.putExtra("id", String.valueOf(sportId));
                        startActivity(intent);
                        finish();
                    } else {
                        // The dialog was already closed above; a non-OK reply keeps the record
                        // cached for a later attempt.
                        AppToastUtil.showShortToast(RunSaveAct.this, getString(R.string.network_error));
                        uploadFailSaveCache();
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "doRequestAddSport fail:" + e.toString());
                    e.printStackTrace();
                    uploadFailSaveCache();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // Closes the dialog and caches the record without showing a toast.
                loadDialogUtils.closeDialog();
                LogUtil.e(TAG, "doRequestAddSport onFailure:" + e.toString());
                uploadFailSaveCache();
            }
        });
    }
}
