/*
 * Runs the app's main screen. Two nav buttons switch between a health fragment and a "me"
 * fragment, which are hidden and shown rather than recreated, and an add button opens a
 * full-screen menu that leads to other activities. On creation it may prompt to turn on location
 * services, requests any missing runtime permissions and then sets up the BLE proxy, fetches user
 * info and health averages, and schedules a repeating one-minute "checkCache" broadcast. Each
 * broadcast runs checkCache, which uploads locally stored ECG records (file first, then the
 * record) and deletes each row once the server confirms it.
 */
package com.alberia.hs.ui.main;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.entity.EcgEntity;
import com.alberia.hs.entity.HealthAvgEntity;
import com.alberia.hs.entity.TodayDataEntity;
import com.alberia.hs.entity.UserInfoEntity;
import com.alberia.hs.request.HttpConstants;
import com.alberia.hs.request.OkHttpManager;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.calorise.CaloriseIndexAct;
import com.alberia.hs.ui.data.DataIndexAct;
import com.alberia.hs.ui.sport.RunReadyAct;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.DBUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.HealthUtils;
import com.alberia.hs.utils.UserUtil;
import com.alberia.hs.view.NavButton;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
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
import org.json.JSONObject;
import org.xutils.ex.DbException;

public class MainAct extends BaseAct implements View.OnClickListener {
    private final String TAG = "MainAct";
    /**
     * Set true in onResume and false in onPause; public static so other code can tell whether this
     * activity is in front.
     */
    public static boolean isForeground;

    /**
     * True only during the two seconds after a first back press; onKeyDown reads it to decide
     * whether to finish.
     */
    private boolean mIsExit;
    private NavButton btnIndex;
    private NavButton btnMe;
    private ImageView btnAdd;
    /**
     * Null until initView selects the index tab; doSelect uses it to hide the previous fragment
     * and to ignore a repeated tap on the same tab.
     */
    private NavButton mCurrentNav = null;
    /**
     * Replaced with a new empty instance on every loadData call; static so it is shared beyond
     * this instance.
     */
    public static TodayDataEntity todayEntity;
    /**
     * Assigned only in initBleData, so it stays null until the permission step has finished.
     */
    private BleMainProxy bleMainProxy;

    /**
     * 定时检查缓存的广播
     */
    private LocationReceiver locationReceiver;

    /**
     * Broadcasts the "checkCache" action that locationReceiver handles; created in loadData and
     * cancelled in onDestroy.
     */
    private PendingIntent pi;

    private AlarmManager am;


    /* 权限 */
    private static final int PERMISSION_REQUEST = 1;

    /**
     * Each entry is checked in checkPermission, and only those not yet granted are requested
     * together.
     */
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * Cleared and refilled on every checkPermission call, so it holds only the permissions still
     * missing at that moment.
     */
    List<String> mPermissionList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_main);
        // initView selects the first tab before loadData starts the dialogs, permission request
        // and network calls.
        initView();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // May still be null if the activity is destroyed before permissions were resolved and
        // initBleData ran.
        if (bleMainProxy != null) {
            bleMainProxy.unBindAll();
        }
        EventBus.getDefault().unregister(this);
        // Stops the minute broadcasts so checkCache no longer runs after the activity is gone; any
        // exception from unregistering or cancelling is only printed.
        try {
            if (locationReceiver != null) {
                unregisterReceiver(locationReceiver);
            }
            am.cancel(pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    private void initView() {
        btnAdd = (ImageView) findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(this);

        btnIndex = (NavButton) findViewById(R.id.btn_index);
        // Each button is tied to a fragment class; the fragment itself is created lazily on first
        // selection in doTabChanged.
        btnIndex.init(getString(R.string.index_label), R.drawable.jiankang, R.drawable.jiankang2,
                IndexHealthFrag.class);
        btnIndex.setOnClickListener(this);

        btnMe = (NavButton) findViewById(R.id.btn_me);
        btnMe.init(getString(R.string.index_me), R.drawable.wode, R.drawable.wode2,
                IndexMeFrag.class);
        btnMe.setOnClickListener(this);
        // mCurrentNav is still null here, so no old fragment is hidden and the index fragment is
        // created and shown.
        doSelect(btnIndex);
    }

    private void loadData() {
        // GPS
        if (!CommonUtil.isOPen(this)) {
            DialogHelper.showHintDialog3(MainAct.this, getString(R.string.gps_label1),
                    getString(R.string.cancel_label),
                    getString(R.string.confirm_label),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog,
                                            @NonNull DialogAction which) {
                            Intent intent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 111);
                            dialog.dismiss();
                        }
                    }, null, R.color.main_theme_color);
        }


        // BLE setup waits on permissions: initBleData runs at once if all are granted, otherwise
        // from onRequestPermissionsResult.
        checkPermission();

        // Both calls are asynchronous and are not awaited; their results only refresh the stored
        // user and the cached averages.
        doRequestGetUserInfo();
        doRequestGetAvg();

        todayEntity = new TodayDataEntity();
        IntentFilter intentFilter = new IntentFilter();
        // Matches the action of the intent placed in the alarm's PendingIntent below, so each
        // alarm reaches checkCache.
        intentFilter.addAction("checkCache");
        locationReceiver = new LocationReceiver();
        registerReceiver(locationReceiver, intentFilter);

        Intent intent = new Intent();
        intent.setAction("checkCache");
        pi = PendingIntent.getBroadcast(this, 0, intent, 0);
        am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP with the current time as the trigger makes the first broadcast fire right
        // away, then every 60 000 ms (1000L * 60), and it may wake the device.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000L * 60,
                pi);
    }

    /**
     * Does nothing while offline. Otherwise it reads every EcgEntity row. Rows with a file path go
     * through doRequestUpload, which uploads the file before posting the record, and rows without
     * one are posted directly with an empty ECG path. Rows are deleted only in doRequestAddSport's
     * success callback, so a row not yet confirmed is picked up again by the next minute's
     * broadcast.
     */
    private void checkCache() {
        try {
            if (CommonUtil.isNetworkAvailable(this)) {
                List<EcgEntity> sportDatas = DBUtil.getDbManager().selector(EcgEntity.class)
                        .findAll();
                if (sportDatas != null && sportDatas.size() > 0) {
                    for (EcgEntity sportData : sportDatas) {
                        String ecgFilePath = sportData.ecgFilePath;
                        if (!TextUtils.isEmpty(ecgFilePath)) {
                            File ecFile = new File(ecgFilePath);
                            doRequestUpload(sportData, ecFile);
                        } else {
                            doRequestAddSport(sportData, "");
                        }
                    }
                }
            }
        } catch (DbException e) {
            LogUtil.e(TAG, "checkCache error=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Re-selecting the current tab returns early, so no new fragment transaction is committed for
     * it.
     */
    private void doSelect(NavButton nav) {
        NavButton old = null;
        if (mCurrentNav != null) {
            old = mCurrentNav;
            if (old == nav) {
                return;
            }
        }
        doTabChanged(old, nav);
        mCurrentNav = nav;
    }

    private void checkPermission() {

        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            // Collects only the permissions not yet granted, e.g. if only CAMERA is missing, the
            // request lists just that one.
            if (ContextCompat.checkSelfPermission(this, permissions[i]) !=
                    PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        if (mPermissionList.isEmpty()) {
            initBleData();
        } else {
            ActivityCompat.requestPermissions(this,
                    mPermissionList.toArray(new String[mPermissionList.size()]),
                    PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // initBleData runs whatever grantResults contain, so BLE setup goes ahead even when some
        // or all permissions were denied.
        if (requestCode == PERMISSION_REQUEST) {
            initBleData();
        }
    }

    private void initBleData() {
        // The configuration is built from the stored user's age, weight, height and id. When no
        // user is saved, fixed values are passed in the same parameter order.
        BleConfiguration configure = null;
        UserInfoEntity user = UserUtil.getUser();
        if (user != null) {
            configure = new BleConfiguration(user.age, user.weight, user.height,
                    String.valueOf(user.id));
        } else {
            configure = new BleConfiguration(30, 60f, 170f, "1234");
        }

        // BleMainProxy is obtained through getInstance and then initialised with this activity and
        // the configuration.
        bleMainProxy = BleMainProxy.getInstance();
        bleMainProxy.init(this, configure);
    }



    /**
     * Handles the alarm's "checkCache" broadcast by running checkCache, and skips it once the
     * activity is finishing.
     */
    class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing())
                return;

            Log.e("zyz", "into 111");
            checkCache();
        }
    }

    /**
     * The old fragment is hidden, not removed, so its state survives a tab switch. On its first
     * selection the new button's fragment is instantiated from its class, added to fl_content
     * under the button's tag and stored on the button. Later selections just show it. Hide, add or
     * show and the selection flags all go through one commit.
     */
    private void doTabChanged(NavButton old, NavButton clx) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (old != null) {
            if (old.getFragment() != null) {
                ft.hide(old.getFragment());
            }
            old.setSelected(false);
        }

        if (clx != null) {
            if (clx.getFragment() == null) {
                Fragment fragment = Fragment.instantiate(this, clx.getClx()
                        .getName(), null);
                ft.add(R.id.fl_content, fragment, clx.getTag());
                clx.setFragment(fragment);
            } else {
                ft.show(clx.getFragment());
            }
            clx.setSelected(true);
        }
        ft.commit();
    }

    /**
     * Builds a new full-screen dialog on each call. Three entries start an activity and then
     * dismiss it, the settings entry only changes BLE state and leaves the dialog open, and the
     * close icon and close_view both just dismiss.
     */
    private void showAddDialog() {
        final Dialog dialog = new Dialog(this, R.style.MenuDialogStyle);
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.v_add_dialog, null);

        /* 卡路里 */
        contentView.findViewById(R.id.tv_jys).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(MainAct.this,
                                CaloriseIndexAct.class));
                        dialog.dismiss();
                    }
                });

        /* 测试 */
        contentView.findViewById(R.id.tv_csj).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(MainAct.this,
                                DataIndexAct.class));
                        dialog.dismiss();
                    }
                });

        /* 开始运动 */
        contentView.findViewById(R.id.tv_qyd).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        startActivity(new Intent(MainAct.this,
                                RunReadyAct.class));

                        dialog.dismiss();
                    }
                });

        /* 测试设置 */
        contentView.findViewById(R.id.tv_qsz).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets a new BleDevice with this name and type 4 as the proxy's current
                        // device. It then disconnects the active connection, but only if one is
                        // flagged and its MAC is known.
                        BleDevice bleDevice = new BleDevice();
                        bleDevice.setLEName("Mengii");
                        bleDevice.type = 4;
                        BleMainProxy.BLE_CUR_CONNECT = bleDevice;
                        if (StatusConstants.BLE_CONNECT && !TextUtils
                                .isEmpty(StatusConstants.CUR_DEVICE_MAC)) {
                            BleServiceProxy.getInstance()
                                    .disconnect(StatusConstants.CUR_DEVICE_MAC);
                        }
                    }
                });

        /* 关闭面板 */
        contentView.findViewById(R.id.iv_add_close).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        contentView.findViewById(R.id.close_view).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        dialog.setContentView(contentView);

        // The window's attributes are sized to full screen width and to screen height minus the
        // status bar before the dialog is shown.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = CommonUtil.getScreenWidth(this);
        params.height = CommonUtil.getScreenHeight(this)
                - CommonUtil.getStatusBarHeight(this);

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Both nav buttons go through doSelect, which ignores a tap on the tab that is already
        // selected.
        switch (v.getId()) {
            case R.id.btn_add:
                showAddDialog();
                break;

            case R.id.btn_index:
                doSelect((NavButton) v);
                break;

            case R.id.btn_me:
                doSelect((NavButton) v);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back must be pressed twice within 2000 ms to finish. For example, presses at 0 s and 1.5
        // s finish the activity, while presses at 0 s and 2.5 s show the toast again because the
        // Handler has already reset mIsExit. Returning true consumes the key, so the default back
        // handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mIsExit) {
                finish();
            } else {
                AppToastUtil.showShortToast(this, getString(R.string.exit_tips));
                mIsExit = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIsExit = false;
                    }
                }, 2000);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 获取个人信息
     */
    public void doRequestGetUserInfo() {
        UserInfoEntity user = UserUtil.getUser();
        if (user == null || user.id <= 0) {
            return;
        }

        String url = HttpConstants.GET_USER_INFO + user.id;
        HashMap<String, Object> params = new HashMap<String, Object>();
        OkHttpManager.getInstance().getByAsyn(url, params,
                new OkHttpManager.OkHttpCallback() {

                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            LogUtil.d(TAG, "doRequestGetUserInfo:" + response);

                            JSONObject jsonObject = new JSONObject(response);
                            int ret = jsonObject.optInt("ret");
                            String errDesc = jsonObject.optString("errDesc");
                            if (ret == 200) {
                                UserInfoEntity entity = new Gson()
                                        .fromJson(errDesc,
                                                new TypeToken<UserInfoEntity>() {
                                                }.getType());
                                UserUtil.saveUser(entity);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, e.toString());
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        e.printStackTrace();
                        Log.e(TAG, e.toString());
                    }
                });
    }

    /**
     * 获取健康平均数据
     */
    public void doRequestGetAvg() {
        // Uses the same reply envelope as doRequestGetUserInfo (ret 200, payload in errDesc), but
        // needs no user and sends empty params. On success the averages go to HealthUtils' cache.
        HashMap<String, Object> params = new HashMap<String, Object>();
        OkHttpManager.getInstance().getByAsyn(HttpConstants.GET_HEALTH_AVG,
                params, new OkHttpManager.OkHttpCallback() {

                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            LogUtil.d(TAG, "doRequestGetAvg:" + response);

                            JSONObject jsonObject = new JSONObject(response);
                            int ret = jsonObject.optInt("ret");
                            String errDesc = jsonObject.optString("errDesc");
                            if (ret == 200) {
                                HealthAvgEntity entity = new Gson()
                                        .fromJson(errDesc,
                                                new TypeToken<HealthAvgEntity>() {
                                                }.getType());
                                HealthUtils.saveAvgCache(entity);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, e.toString());
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        e.printStackTrace();
                        Log.e(TAG, e.toString());
                    }
                });
    }

    /**
     * If the file no longer exists, the record is posted with an empty ECG path instead. Otherwise
     * the file is sent as the "ecFile" part. On ret 200 the errDesc value becomes the path passed
     * to doRequestAddSport. Any other ret or a failure leaves the row in the database for the next
     * checkCache.
     */
    public void doRequestUpload(final EcgEntity sportData, File ecgFile) {
        if (!ecgFile.exists()) {
            doRequestAddSport(sportData, "");
            return;
        }

        String url = HttpConstants.UPLOAD_ECG_URL;
        HashMap<String, File> files = new HashMap<String, File>();
        files.put("ecFile", ecgFile);
        OkHttpManager.getInstance().postFiles(url, new HashMap<>(), files,
                new OkHttpManager.OkHttpCallback() {

                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int ret = jsonObject.optInt("ret");
                            if (ret == 200) {
                                String ecgFilePath = jsonObject.optString("errDesc");
                                ecgFilePath = ecgFilePath == null ? "" :
                                        ecgFilePath;
                                doRequestAddSport(sportData, ecgFilePath);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.e(TAG, "doRequestUpload error:" + e.toString());
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        LogUtil.i(TAG, "onError:" + e);
                    }
                });
    }

    /**
     * 上传心电记录, 成功后从数据库删除
     */
    private void doRequestAddSport(final EcgEntity ecgEntity, String ec) {
        // Posts one ECG record and deletes its database row only when ret equals
        // HttpConstants.serverRequestOK, so a failed or rejected post keeps the row for a later
        // retry. The ec argument is the server-side ECG path, or empty when there is no file.
        if (ecgEntity == null) {
            return;
        }

        String time = DateUtil.getTimeFormat(ecgEntity.time, "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        // The year, month and day below come from the same epoch millis as the time string, read
        // in the device's default time zone.
        calendar.setTimeInMillis(ecgEntity.time);

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so +1 gives the calendar month. A March timestamp yields
        // 2, which is sent as 3.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        Map<String, Object> params = new HashMap<>();
        params.put("time", time);
        params.put("ahr", ecgEntity.ahr);
        params.put("maxhr", ecgEntity.maxhr);
        params.put("ec", ec); // 心电路径
        // isDiy is sent as 1 for every record from this screen.
        params.put("isDiy", 1);
        params.put("timelong", ecgEntity.timelong);
        params.put("minhr", ecgEntity.minhr);
        params.put("maxhrTime", ecgEntity.maxhrTime);
        params.put("minhrTime", ecgEntity.minhrTime);
        params.put("arrest", ecgEntity.arrest);
        params.put("tachycardia", ecgEntity.tachycardia);
        params.put("vpb", ecgEntity.vpb);
        params.put("bradycardia", ecgEntity.bradycardia);
        params.put("apb", ecgEntity.apb);
        params.put("ventricularTachycardia", ecgEntity.ventricularTachycardia);
        // arhythmiaTimes is taken from getTotalEx rather than from a single field.
        params.put("arhythmiaTimes", ecgEntity.getTotalEx());
        params.put("year", year);
        params.put("month", month);
        params.put("day", day);
        OkHttpManager.getInstance().postByAsyn(HttpConstants.RECORD_ECG_URL,
                params, new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            LogUtil.d("DataEcgResultAct", "doRequestUpload:" + response);

                            JSONObject jsonObject = new JSONObject(response);
                            String errDesc = jsonObject.optString("errDesc");
                            int ret = jsonObject.optInt("ret");
                            if (ret == HttpConstants.serverRequestOK) {
                                // Removing the row is what stops checkCache from sending this
                                // record again on later broadcasts.
                                DBUtil.getDbManager().delete(ecgEntity);
                            }
                        } catch (Exception e) {
                            LogUtil.e("DataEcgResultAct", "doRequestUpload fail:" + e.toString());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        LogUtil.e("DataEcgResultAct", "doRequestUpload onFailure:" + e.toString());
                    }
                });
    }
}
