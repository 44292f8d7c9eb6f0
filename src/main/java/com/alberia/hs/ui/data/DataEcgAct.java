/*
 * Runs one ECG measurement. Once a BLE device is connected, the start button begins recording
 * through BleServiceProxy. Filtered samples are drawn on the EcgView while the activity is
 * resumed, and heart rates from EventBus synthesize messages are shown and collected into hrList.
 * A Handler ticks once a second, counting elapsed seconds in time and moving ecgTime down, or up
 * in unlimited mode, until the chosen duration runs out or the user ends. A normal stop fills an
 * EcgEntity with duration, heart rates, average, min and max, then opens DataEcgResultAct with it
 * and finishes.
 */
package com.alberia.hs.ui.data;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.R;
import com.alberia.hs.entity.EcgEntity;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.main.BleDeviceActivity;
import com.alberia.hs.utils.CommonDataUtil;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.view.BottomSelectDialog;
import com.alberia.hs.view.EcgView;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DataEcgAct extends BaseAct implements View.OnClickListener {

    private final String TAG = "DataEcgAct";
    private TextView btnStart;
    private EcgView ecgView;
    private TextView tvHeartRate;
    private TextView tvHrvAvg;
    private TextView tvTime;
    /**
     * Seconds shown on the timer. It counts down from the chosen duration, or up from 0 in
     * unlimited mode, and defaults to 300 in onCreate.
     */
    private int ecgTime;//倒计时
    private View selectLayer;
    /**
     * Elapsed seconds since startEcg, raised by one on each handler tick. It is saved as the
     * record length and compared with 30 when the user ends the measurement.
     */
    private int time;
    private TextView tvSelectTime;

    private boolean isStart = false;
    /**
     * True only after the unlimited option is picked. It makes the handler count ecgTime upward
     * and keep reposting instead of stopping at zero.
     */
    private boolean isLongTime = false;
    /**
     * Heart rates in arrival order, one per synthesize event. calHRData turns each entry's index
     * into the time at which the min or max happened.
     */
    private ArrayList<Integer> hrList = new ArrayList<>();
    private int ahr ;
    public EcgEntity ecgEntity;
    /**
     * Starts true so nothing is drawn before the first onResume. onResume and onPause then toggle
     * it.
     */
    private boolean isPause =  true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.a_data_ecg);
        initView();
        EventBus.getDefault().register(this);
        // Set for the lifetime of this screen and cleared again in onDestroy.
        BleConstants.CONNECT_IN_DB = true;
        // The five-minute default matches the label set on the next line, which chooseTimeDialog
        // maps to 5 * 60.
        ecgTime = 5 * 60;
        tvSelectTime.setText(getString(R.string.select_time_label3));

        // The chart gain depends on the device type: type 2 uses the V6 constant and any other
        // type uses the XDT constant. Without a connection the view keeps its own setting until a
        // connect event runs the same choice in deviceDisconnect.
        if (BleMainProxy.BLE_CUR_CONNECT != null && StatusConstants.BLE_CONNECT) {
            if (BleMainProxy.BLE_CUR_CONNECT.type == 2) {
                ecgView.setEcgType(150, BleConstants.EXCEPTION_V6_GAINK);
            } else {
                ecgView.setEcgType(150, BleConstants.EXCEPTION_XDT_GAINK);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Leaving the screen clears the shared connection state and the ECG flag, then disconnects
        // the device.
        BleMainProxy.BLE_CUR_CONNECT = null;
        BleConstants.CONNECT_IN_DB = false;
        StatusConstants.IS_START_ECG = false;
        BleMainProxy.getInstance().disconnectDevice();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "into onResume");
        isPause = false;
        // The sample listener is attached only while resumed and removed in onPause, so the chart
        // is fed only while the screen is visible.
        BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(afterFilterbleDataChangeListener);
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "into onPause");
        isPause = true;
        BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(null);
    }

    private BleServiceProxy.BleDataChangeListener afterFilterbleDataChangeListener = new BleServiceProxy.BleDataChangeListener() {
        @Override
        public void onBleDataChange(int[] datas) {
            updateEcgData(datas);
        }
    };
    /**
     * 更新ecg图
     * @param datas
     */
    private void updateEcgData(final int[] datas) {
        // Samples that still arrive while finishing or paused are dropped instead of being added
        // to the view.
        if (isFinishing()) {
            return;
        }
        if(isPause){
            return;
        }
        ecgView.addEcgOnGroupData(datas);
    }

    private void initView() {
        topbarView = findViewById(R.id.topbar);
        topbarView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The top bar's back button uses the same guard as the hardware back key.
                delSportReocrd();
            }
        });
        // The icon shows the connection state at creation; connect and disconnect events update it
        // later.
        setRightIcon(StatusConstants.BLE_CONNECT);//头部设备状态连接状态

        tvHeartRate = findViewById(R.id.tv_cur_hr);
        tvHrvAvg = findViewById(R.id.tv_avg_hr);
        ecgView = findViewById(R.id.ecgView);
        btnStart = findViewById(R.id.tv_start);
        btnStart.setOnClickListener(this);
        tvTime = findViewById(R.id.tv_time);
        selectLayer = findViewById(R.id.select_layer);
        selectLayer.setOnClickListener(this);
        tvSelectTime = findViewById(R.id.tv_select_time);
    }

    private void delSportReocrd() {
        // While measuring, the dialog's only button just dismisses it. The measurement has to be
        // ended with the start/end button; otherwise the screen closes at once.
        if (isStart) {
            DialogHelper.showHintDialogNoNegative(this, getString(R.string.ecg_exit), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            }, R.color.main_theme_color);
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // While measuring, the key is consumed by returning true, so the activity stays.
            // Otherwise finish() is called and false is returned.
            if (isStart) {
                DialogHelper.showHintDialogNoNegative(this, getString(R.string.ecg_exit), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }, R.color.main_theme_color);
                return true;
            } else {
                finish();
            }
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        Log.w(TAG, "onMessageEvent" + event.toString());

        // Synthesize messages carry heart-rate data. Connect messages carry 1 or 0 in singleValue.
        switch (event.messageType) {
            case msgType_Synthesize:
                updateSynthesizeData(event.Synthesize);

                break;
            case msgType_Connect:
                deviceDisconnect(event.singleValue);//1是 连接成功  0是断开
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.right_layer:
                // The device list opens only when Bluetooth is switched on; otherwise a toast
                // explains why.
                if (BleUtil.checkBluetoothiSOpen(this)) {
                    startActivity(BleDeviceActivity.createIntent(this));
                } else {
                    AppToastUtil.showShortToast(this, getString(R.string.err_ble_open_msg));
                }
                break;
            case R.id.tv_start:
                if (!isStart) {//开始
                    // Starting needs the global connection flag; ending always asks for
                    // confirmation first.
                    if(!StatusConstants.BLE_CONNECT){
                        AppToastUtil.showShortToast(this,getString(R.string.ble_has_no_connect));
                        return;
                    }
                    startEcg();
                } else {
                    // Ending before 30 elapsed seconds goes through show30Dialog, whose confirm
                    // stops the recording and finishes the activity. stopEcg is not called, so no result screen
                    // opens.
                    if (time < 30) {
                        show30Dialog();
                    } else {
                        showEndDialog();
                    }
                }
                break;
            case R.id.select_layer:
                chooseTimeDialog();
                break;
        }
    }

    /**
     * 开始ecg
     */
    private void startEcg() {
        // Resets all per-measurement state before recording. The new EcgEntity is stamped with the
        // start time in milliseconds, which calHRData later uses as the base for the min and max
        // times.
        tvHeartRate.setText("0");
        StatusConstants.isChangerDevice = true;
        StatusConstants.IS_START_ECG = true;
        isStart = true;
        // Sent without delay, so the first tick runs at once. For example, with 300 seconds
        // chosen, time becomes 1 and the timer shows 299 straight away.
        handler.sendEmptyMessage(1);
        selectLayer.setVisibility(View.GONE);
        btnStart.setText(getString(R.string.index_end));
        time = 0;
        hrList.clear();
        ecgEntity = new EcgEntity();
        ecgEntity.time = System.currentTimeMillis();
        BleServiceProxy.getInstance().startRecording();
    }

    /**
     * 停止ecg
     */
    private void stopEcg() {
        // Removing any pending message 1 ends the tick chain. stopRecording is then called, and
        // the results are packaged.
        isStart = false;
        btnStart.setText(getString(R.string.index_start));
        tvTime.setText("");
        selectLayer.setVisibility(View.VISIBLE);
        StatusConstants.IS_START_ECG = false;
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        String[] paths = BleServiceProxy.getInstance().stopRecording();
        // Only when exactly two paths come back is the first one stored as the ECG file. Otherwise
        // ecgFilePath keeps the value the new entity was created with.
        if(paths.length == 2){
            ecgEntity.ecgFilePath = paths[0];
        }

        // For example, hrList [72, 80, 76] is stored as the JSON text "[72,80,76]", and its
        // average is taken with CommonDataUtil.getAVG.
        ecgEntity.timelong = time;
        ecgEntity.hrList = new Gson().toJson(hrList);
        ecgEntity.ahr = CommonDataUtil.getAVG(hrList);
        calHRData(ecgEntity.time);
        // The entity travels as the "entity" extra. finish() follows, so going back from the
        // result screen does not return here.
        Intent intent = new Intent(this,DataEcgResultAct.class);
        intent.putExtra("entity",ecgEntity);
        startActivity(intent);
        finish();
    }


    /**
     * 选择时间
     */
    private void chooseTimeDialog() {
        String title = getString(R.string.select_time_label1);
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.select_time_label2));
        list.add(getString(R.string.select_time_label3));
        list.add(getString(R.string.select_time_label4));
        list.add(getString(R.string.select_time_label5));
        showSelectDialog(title, 1, list, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String name) {
                // Labels are matched to their localized strings: label2 gives 60 seconds, label3
                // 300 and label4 1800. label5 sets unlimited mode, where ecgTime starts at 0 and
                // counts up.
                if (name.equals(getString(R.string.select_time_label2))) {
                    ecgTime = 1 * 60;
                    isLongTime = false;
                } else if (name.equals(getString(R.string.select_time_label3))) {
                    ecgTime = 5 * 60;
                    isLongTime = false;
                } else if (name.equals(getString(R.string.select_time_label4))) {
                    ecgTime = 30 * 60;
                    isLongTime = false;
                } else if (name.equals(getString(R.string.select_time_label5))) {
                    ecgTime = 0 * 60;
                    isLongTime = true;
                }

                // The shown label changes only when a choice was confirmed; cancelClick leaves
                // everything as it was.
                tvSelectTime.setText(name);
            }

            @Override
            public void cancelClick() {

            }
        });
    }

    /**
     * 显示选择的dialog
     *
     * @param title         title
     * @param selectType    类型
     * @param selectList    选择列表
     * @param listener      回调
     */
    private void showSelectDialog(String title, int selectType, ArrayList<String> selectList, final BottomSelectDialog.IBottomDialogInteface listener) {
        BottomSelectDialog bottomDialog = new BottomSelectDialog(this, R.style.BottomDialog);
        bottomDialog.initData(title, selectList, selectType, listener);
        // Window attributes are changed after show(): the width becomes the screen width, and
        // gravity pins the dialog to the bottom.
        bottomDialog.show();
        WindowManager.LayoutParams params = bottomDialog.getWindow().getAttributes();  //获取dialog的属性  使全屏显示
        params.width = CommonUtil.getScreenWidth(this);    //宽度为屏幕宽度
        bottomDialog.getWindow().setAttributes(params);
        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);//底部弹出。。。
    }

    /**
     * 更新手环传过来的数据
     *
     * @param synthesizeEntity 数据
     */
    private void updateSynthesizeData(SynthesizeEntity synthesizeEntity) {
        if (synthesizeEntity == null) {
            return;
        }
        tvHeartRate.setText(String.valueOf(synthesizeEntity.hr));
        // The average is recomputed over the whole list on each event, not kept as a running sum.
        hrList.add(synthesizeEntity.hr);
        ahr = CommonDataUtil.getAVG(hrList);
        tvHrvAvg.setText(String.valueOf(ahr));
    }

    private void show30Dialog() {
        DialogHelper.showHintDialog3(this, getString(R.string.index_tips2), getString(R.string.index_tips3), getString(R.string.index_tips4), getString(R.string.index_tips5), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Paths returned by stopRecording are not used here, and no EcgEntity is completed
                // or passed on.
                BleServiceProxy.getInstance().stopRecording();
                finish();
                dialog.dismiss();
            }

        }, null, R.color.main_theme_color);
    }
    private void showEndDialog() {
        DialogHelper.showHintDialog2(this, getString(R.string.index_tips1), getString(R.string.cancel_label), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Confirming runs the full stop path, which builds the result and opens the result
                // screen.
                stopEcg();
                dialog.dismiss();
            }

        }, null, R.color.main_theme_color);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once finishing, the tick does nothing and does not repost, so the chain ends.
            if(isFinishing()) {
                return;
            }
            time++;
            if (isLongTime) {//不限时间 往上加
                ecgTime++;
            } else {//往下减
                ecgTime--;
            }

            tvTime.setText(DateUtil.secToTime(ecgTime));

            if (isLongTime || ecgTime > 0) {
                handler.sendEmptyMessageDelayed(1, 1000);
            } else {//测量完毕
                stopEcg();
            }
        }
    };

    /**
     * 计算数据中的最大值，时间，最小值
     * @param startTime
     */
    private void calHRData(long startTime) {
        // Skips values of 0 or below. The first positive value seeds min and max, and only
        // strictly smaller or larger values replace them, so ties keep the earliest index. Each
        // index is placed 4000 ms after the previous one. For example, [0, 70, 65, 90] from start
        // S gives min 65 at S+8000 and max 90 at S+12000. With no positive value, both stay 0 and
        // both times equal S.
        if(hrList == null || ecgEntity == null){
            return;
        }
        ecgEntity.minhr = 0;
        ecgEntity.maxhr = 0;

        int maxIndexTemp = 0;//最大值的index
        int minIndexTemp = 0;//最小值的index
        int size = hrList.size();
        for(int i = 0;i < size; i++){
            int hr = hrList.get(i);
            if(hr <= 0)continue;
            if(ecgEntity.minhr == 0){
                ecgEntity.minhr = hr;
                minIndexTemp = i;
            }
            if(ecgEntity.maxhr == 0){
                ecgEntity.maxhr = hr;
                maxIndexTemp = i;
            }

            if(hr < ecgEntity.minhr){
                ecgEntity.minhr = hr;
                minIndexTemp = i;
            }

            if(hr > ecgEntity.maxhr){
                ecgEntity.maxhr = hr;
                maxIndexTemp = i;
            }
        }
        ecgEntity.maxhrTime = startTime + maxIndexTemp * 4 *1000;            //最大值发生时间
        ecgEntity.minhrTime = startTime + minIndexTemp * 4 *1000;
    }
    /**
     * 设备断开/连接
     * @param isConnect
     */
    private void deviceDisconnect(int isConnect) {
        // Exceptions raised while handling the event, including reading BLE_CUR_CONNECT, are
        // printed and not rethrown.
        try{
            // On 0 the heart-rate display and icon are reset. On 1 the icon and chart gain follow
            // the device. Any other value is ignored.
            if (isConnect == 0) {
                AppToastUtil.showShortToast(this, getString(R.string.bind_device_p_5));
                tvHeartRate.setText(getString(R.string.num_default));
                setRightIcon(false);
            } else if (isConnect == 1) {
                AppToastUtil.showShortToast(this, getString(R.string.connected));
                setRightIcon(true);
                if (BleMainProxy.BLE_CUR_CONNECT.type == 2) {
                    ecgView.setEcgType(150, BleConstants.EXCEPTION_V6_GAINK);
                } else {
                    ecgView.setEcgType(150, BleConstants.EXCEPTION_XDT_GAINK);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    private void setRightIcon(boolean isConnect) {
        if (isConnect) {
            topbarView.setRightIcon(R.drawable.shebei, this);
        } else {
            topbarView.setRightIcon(R.drawable.shebei3, this);
        }
    }

}
