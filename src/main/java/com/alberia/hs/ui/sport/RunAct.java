/*
 * Runs a live workout screen: it registers with EventBus, creates a SportDataManager, starts the
 * sport and starts a one-second timer that counts elapsed time while inSporting is true.
 * Heart-rate, stride and step data arrive as MessageEvent on the main thread and feed the
 * manager's lists and the heart-rate theme. Indoors, step counts also set distance and speed;
 * outdoors, MapFrag location updates set them instead. The pause button clears inSporting and
 * opens a stop dialog whose progress view calls onFinish. onFinish stores the result in
 * MPApp.curSportData and either opens RunSaveAct or asks before leaving a run under three minutes.
 */
package com.alberia.hs.ui.sport;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.hs.MPApp;
import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.MyLocation;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.ui.main.BleDeviceActivity;
import com.alberia.hs.utils.CommonDataUtil;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.RunSetUtil;
import com.alberia.hs.utils.RunUtil;
import com.alberia.hs.utils.SoundPlayUtil;
import com.alberia.hs.view.CircleProgressView;
import com.alberia.hs.view.SlideUnlockView;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RunAct extends BaseAct implements View.OnClickListener, CircleProgressView.OnFinishListener {
    private final String TAG = RunAct.class.getSimpleName();

    private RunSetUtil runSetUtil;
    private SportDataManager sportDataManager;
    /**
     * Latest heart rate from synthesize data, including zeros; the per-km sound callback also
     * reads it.
     */
    public int lastHR;
    private SoundPlayUtil soundPlayUtil;
    private View heartLayer, topLayer, bottomLayer, mapView;
    private TextView tvHR, tvDis, tvSpeed, tvStride, tvTime, tvCal, tvShowHR, tvShowState;
    private ImageView btnStart, runEcgIb, ivSound;
    private MapFrag mapFrag;
    private ImageView ivShanghua;
    /**
     * Rebuilt by each showStopDialog call; onFinish dismisses it, so onFinish depends on the
     * dialog having been created first.
     */
    private Dialog stopDialog;
    /**
     * Set only when setRightIcon(true) runs and passed to RunSaveAct as "leName"; it stays null if
     * no connection was reported while this screen was open.
     */
    private String deviceLeName;
    /**
     * Calories are recomputed whenever sportTime is a multiple of this, e.g. at 8, 16 and 24
     * seconds.
     */
    private final int CALORIE_TIME = 8;//累计消耗频率
    /**
     * At 60, 120, ... seconds of sportTime the sound player's playAudio60s flag is raised.
     */
    private final int CACHE_UPDATE_TIME = 60;//语音播放频率
    private boolean inSporting = false;//正在跑步中
    private boolean isShowMap = false;//是否在地图上面
    /**
     * Stops a second lock dialog from stacking and makes onKeyDown ignore the back key while
     * locked.
     */
    private boolean isLockScreen = false;
    /**
     * Low and high heart-rate alert switches, reread from RunSetUtil on every onResume.
     */
    private boolean isOpenLow = false;
    private boolean isOpenHigh = false;
    /**
     * Calibration heart rate from SharedPreferences; 0 turns off both the theme colouring and the
     * heart-rate alerts.
     */
    private int baseHr;
    /**
     * Counts consecutive samples with a heart rate of 0; any non-zero sample resets it.
     */
    private int connectErrorIndex = 0;
    /**
     * Single-thread scheduler for the one-second tick; onDestroy shuts it down so no further ticks
     * post to the UI.
     */
    private ScheduledExecutorService timeExecutor;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in initData.
        EventBus.getDefault().unregister(this);
        if (timeExecutor != null) {
            timeExecutor.shutdownNow();
        }
        Log.w(TAG, "onDestroy");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_run);

        // initView must run first because initData's setRightIcon sets the image on runEcgIb.
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ivSound != null && runSetUtil != null) {
            ivSound.setImageResource(runSetUtil.getRunOepn() ? R.drawable.shengyin : R.drawable.jinyin);
        }

        // These are reread on every resume, so changes made on another screen (such as RunSetAct,
        // opened from left_layer) apply as soon as this screen returns.
        baseHr = SharedPreferencesUtil.getIntValueFromSP(Constants.SPORT_BASE_HEART);
        isOpenLow = runSetUtil.getHeartTime10();
        isOpenHigh = runSetUtil.getHeartTime5();
        // Back from the live ECG screen, which took the filtered ECG away from the per-km analysis.
        BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(sportDataManager.kmEcgListener);
    }

    private void initView() {
        findViewById(R.id.left_layer).setOnClickListener(this);
        findViewById(R.id.right_layer).setOnClickListener(this);

        ivShanghua = findViewById(R.id.iv_shanghua);
        ivShanghua.setOnClickListener(this);

        btnStart = findViewById(R.id.runStartFL);
        btnStart.setOnClickListener(this);

        tvHR = findViewById(R.id.tv_hr);
        tvHR.setOnClickListener(this);
        tvDis = findViewById(R.id.tv_dis);
        tvSpeed = findViewById(R.id.tv_speed);
        tvStride = findViewById(R.id.tv_step);
        tvTime = findViewById(R.id.tv_time);
        tvCal = findViewById(R.id.tv_cal);
        runEcgIb = findViewById(R.id.runEcgIb);

        heartLayer = findViewById(R.id.heart_layer);
        topLayer = findViewById(R.id.top_layer);
        tvShowHR = findViewById(R.id.tv_show_hr);
        tvShowState = findViewById(R.id.tv_show_hr_state);
        mapView = findViewById(R.id.fragments);
        bottomLayer = findViewById(R.id.bottom_layer);
        ivSound = findViewById(R.id.iv_sound);
        findViewById(R.id.sound_layer).setOnClickListener(this);
        findViewById(R.id.lock_layer).setOnClickListener(this);


        // Only outdoor runs get the map fragment; indoors the swipe-up button is hidden, so
        // swithTopView(true) cannot be reached and isShowMap stays false.
        if (Constants.SPORT_IS_OURDOOR) {
            initMap();
        } else {
            ivShanghua.setVisibility(View.GONE);
        }
    }

    private void initData() {
        EventBus.getDefault().register(this);
        sportDataManager = new SportDataManager();
        // Called by the manager once per completed kilometre; totalDis is multiplied by 1000
        // before it goes to the sound player, together with the latest heart rate.
        sportDataManager.setSportDataImp(new SportDataManager.SportDataImp() {
            @Override
            public void runOneKm(float curSepeed, int totalDis, int oneKmAvgHr, float curStride) {
                //播放音效
                soundPlayUtil.playSportData(curSepeed, totalDis * 1000, oneKmAvgHr, lastHR, curStride);

            }
        });
        runSetUtil = new RunSetUtil();
        soundPlayUtil = new SoundPlayUtil(this);
        setRightIcon(StatusConstants.BLE_CONNECT);

        //切换运动的UI
        switchPlayBtn(true);
        // switchPlayBtn(true) runs before the timer starts, so the first tick already counts time.
        sportDataManager.startSport(null);
        statisticsTime();
    }


    private void initMap() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mapFrag = new MapFrag();
        // Each location first updates the manager, then the speed and distance text are redrawn
        // from the manager's curSepeed and sportTotalDis fields.
        mapFrag.setOnLocationEventListener(new MapFrag.OnLocationEventListener() {
            @Override
            public void onLocationChange(MyLocation myLocation) {
                sportDataManager.onMapLocationChange(myLocation);
                //更新UI
                setSportText(sportDataManager.curSepeed, sportDataManager.sportTotalDis);
            }
        });
        //传递参数
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_start_location", true);
        bundle.putBoolean("show_current_key", false);
        mapFrag.setArguments(bundle);
        transaction.add(R.id.fragments, mapFrag);
        transaction.commit();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        Log.i(TAG, "MessageEvent:" + event);
        // Only connection and synthesize events are handled; other message types are ignored.
        switch (event.messageType) {
            //连接状态
            case msgType_Connect:
                try {
                    //连接成功
                    if (event.singleValue == 1) {
                        setRightIcon(true);
                        AppToastUtil.showShortToast(this, getString(R.string.connected));
                    }
                    //断开连接
                    else if (event.singleValue == 0) {
                        setRightIcon(false);
                        AppToastUtil.showShortToast(this, getString(R.string.bind_device_p_5));

                        soundPlayUtil.bleDisconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            //综合数据通知
            case msgType_Synthesize:
                updateSynthesizeData(event.Synthesize);
                break;
        }
    }

    private void setRightIcon(boolean isConnect) {
        if (isConnect) {
            // Records the device name at connection time for RunSaveAct, or an empty string if no
            // current device is held.
            deviceLeName = (BleMainProxy.BLE_CUR_CONNECT == null ? "" : BleMainProxy.BLE_CUR_CONNECT.getLEName());
            runEcgIb.setImageResource(R.drawable.icon_ecg);
        } else {
            runEcgIb.setImageResource(R.drawable.shebei2);
        }
    }

    /**
     * 更新综合数据
     *
     * @param synthesize
     */
    private void updateSynthesizeData(SynthesizeEntity synthesize) {
        if (synthesize != null) {
            lastHR = synthesize.hr;

            // Example: after 15 zero readings in a row, bleConnectError plays once and the counter
            // resets, so the next warning needs another 15 consecutive zeros.
            if (lastHR == 0) {
                connectErrorIndex++;
                if (connectErrorIndex >= 15) {
                    soundPlayUtil.bleConnectError();
                    connectErrorIndex = 0;
                }
            } else {
                connectErrorIndex = 0;
            }


            // Every sample is stored, including zeros and samples received while paused; stride,
            // by contrast, is recorded only while inSporting.
            sportDataManager.hrList.add(lastHR);
            sportDataManager.kmHRDatas.add(lastHR);

            //更新UI(根据心率切换界面)
            if (isShowMap) {
                switchThemeByMap(lastHR);
            } else {
                switchThemeByHR(lastHR);
            }

            //更新步幅
            if (inSporting) {
                int stridef = synthesize.stride;
                sportDataManager.mStridefreData.add(stridef);
                tvStride.setText(String.valueOf(stridef));
            }


            //室内跑步
            if (!Constants.SPORT_IS_OURDOOR) {
                // Indoors, distance comes from the device step count via calculateDistance(0,
                // step), and curSepeed is that distance divided by 6, e.g. 12 gives 2.0; samples
                // with time 0 are skipped.
                if (synthesize.time > 0) {
                    //当前公里配数
                    float curSepeed;//配
                    float dis = sportDataManager.calculateDistance(0, synthesize.step);
                    curSepeed = dis / 6f;
                    sportDataManager.updateIndoorData(dis, curSepeed);
                    setSportText(sportDataManager.curSepeed, sportDataManager.sportTotalDis);
                }
            }
        }

    }


    /**
     * 根据心率值切换界面
     *
     * @param lastHR 当前心率
     */
    private void switchThemeByHR(int lastHR) {
        tvShowHR.setText(String.valueOf(lastHR));

        // Example with baseHr 140: above 160 is red with state 3, 141 to 160 is yellow with state
        // 2, and 140 or below (including 0) is green with state 1.
        if (baseHr != 0) {
            //较准线以上20以上
            if (lastHR > baseHr + 20) {
                heartLayer.setBackgroundResource(R.color.hr_bad_color);
                topLayer.setBackgroundResource(R.color.hr_bad_color);
                btnStart.setImageResource(R.drawable.icon_pause_red);
                tvShowState.setText(getString(R.string.sport_state_3));
            }
            //较准线以上
            else if (lastHR > baseHr) {
                heartLayer.setBackgroundResource(R.color.hr_good_color);
                topLayer.setBackgroundResource(R.color.hr_good_color);
                btnStart.setImageResource(R.drawable.icon_pause_yellow);
                tvShowState.setText(String.format(getString(R.string.sport_state_2), String.valueOf(baseHr)));
            }
            //较准线以下
            else {
                heartLayer.setBackgroundResource(R.color.hr_noraml_color);
                topLayer.setBackgroundResource(R.color.hr_noraml_color);
                btnStart.setImageResource(R.drawable.icon_pause_green);
                tvShowState.setText(getString(R.string.sport_state_1));
            }


            // With baseHr 140, the low alert fires below 130 only after sportTime passes 900
            // ticks, and the high alert fires above 145. Both are called on every qualifying
            // sample; a reading of 0 skips both.
            if (lastHR > 0) {
                if (lastHR < baseHr - 10 && isOpenLow && sportDataManager.sportTime > 900) {
                    soundPlayUtil.playHeartSound(70, lastHR);
                }

                if (lastHR > baseHr + 5 && isOpenHigh) {
                    soundPlayUtil.playHeartSound(69, lastHR);
                }
            }
        }
    }

    /**
     * 地图模式下根据心率切换界面
     *
     * @param heart
     */
    private void switchThemeByMap(int heart) {
        // Map mode uses the same thresholds as switchThemeByHR, but recolours only topLayer,
        // because heartLayer is hidden while the map is shown.
        tvHR.setText(String.format(getString(R.string.run_txt_1x), String.valueOf(heart)));

        if (baseHr != 0) {
            //较准线以上20以上
            if (heart > baseHr + 20) {
                topLayer.setBackgroundResource(R.color.hr_bad_color);
                btnStart.setImageResource(R.drawable.icon_pause_red);
                tvShowState.setText(getString(R.string.sport_state_3));
            }
            //较准线以上
            else if (heart > baseHr) {
                topLayer.setBackgroundResource(R.color.hr_good_color);
                btnStart.setImageResource(R.drawable.icon_pause_yellow);
                tvShowState.setText(String.format(getString(R.string.sport_state_2), String.valueOf(baseHr)));
            }
            //较准线以下
            else {
                topLayer.setBackgroundResource(R.color.hr_noraml_color);
                btnStart.setImageResource(R.drawable.icon_pause_green);
                tvShowState.setText(getString(R.string.sport_state_1));
            }

            if (heart > 0) {
                if (heart < baseHr - 10 && isOpenLow && sportDataManager.sportTime > 900) {
                    soundPlayUtil.playHeartSound(70, heart);
                }

                if (heart > baseHr + 5 && isOpenHigh) {
                    soundPlayUtil.playHeartSound(69, heart);
                }
            }
        }
    }

    /*切换播放按钮*/
    private void switchPlayBtn(boolean inSporting) {
        // Only sets the flag; the timer tick and stride recording both read it, so pausing stops
        // time counting and stride storage.
        this.inSporting = inSporting;

    }

    private void setSportText(float curSepeed, float sportTotalDis) {
        String speed = RunUtil.INSTANCE.getSpeed(curSepeed);
        // getSpeed's text is replaced in two cases: 0 shows 00'00'' and -1 shows the null
        // placeholder. A distance of 0 or less leaves the previous distance text unchanged.
        if (curSepeed == 0) {
            speed = "00'00''";
        } else if (curSepeed == -1) {
            speed = getString(R.string.null_value);
        }
        tvSpeed.setText(speed);

        if (sportTotalDis > 0) {
            // The distance is divided by 1000 before formatting, e.g. 2345 becomes 2.345, and is
            // then passed with a scale argument of 1.
            float totalKm = CommonDataUtil.getFloatValue(sportTotalDis / 1000, 1);
            tvDis.setText(String.valueOf(totalKm));
        }
    }

    private void statisticsTime() {
        timeExecutor = Executors.newScheduledThreadPool(1);
        timeExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // This check runs on the executor thread; the actual update is posted to the UI
                // thread because it touches views and sportDataManager.sportTime.
                if (inSporting && !isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //更新运动时间
                            if (tvTime != null) {
                                // sportTime advances only on ticks where inSporting is true, so
                                // time spent in the stop dialog is not counted.
                                sportDataManager.sportTime++;
                                tvTime.setText(RunUtil.INSTANCE.formatMiss(sportDataManager.sportTime));
                            }

                            //计算卡路里
                            if (sportDataManager.sportTime % CALORIE_TIME == 0) {
                                String cal = sportDataManager.calCalorie();
                                tvCal.setText(cal);
                            }

                            //更新频率为语音播放数据的频率
                            if (sportDataManager.sportTime % CACHE_UPDATE_TIME == 0) {
                                soundPlayUtil.playAudio60s = true;
                            }
                        }
                    });
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    private void showLockDialog() {
        // The flag is cleared by both the unlock callback and the dismiss listener, so either way
        // of closing the dialog allows a new lock.
        if (!isLockScreen) {
            isLockScreen = true;

            final Dialog dialog = new Dialog(this, R.style.LockDialogStyle);
            View view = LayoutInflater.from(this).inflate(R.layout.v_lock_dialog, null);
            SlideUnlockView slideUnlockView = view.findViewById(R.id.lockView);
            slideUnlockView.setOnUnLockListener(new SlideUnlockView.OnUnLockListener() {
                @Override
                public void setUnLocked(boolean unLocked) {
                    isLockScreen = false;
                    dialog.dismiss();
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isLockScreen = false;
                }
            });
            dialog.setContentView(view);
            // The dialog window is sized to the full screen before show so that it covers the
            // whole run screen.
            final WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
            p.width = CommonUtil.getScreenWidth(this); //宽度设置为屏幕
            p.height = CommonUtil.getScreenHeight(this);
            dialog.show();
        }
    }


    private void swithTopView(boolean isShowMap) {
        // isShowMap decides whether updateSynthesizeData calls switchThemeByMap or
        // switchThemeByHR.
        this.isShowMap = isShowMap;
        if (isShowMap) {
            heartLayer.setVisibility(View.GONE);
            tvHR.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.VISIBLE);

        } else {
            heartLayer.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.GONE);
            tvHR.setVisibility(View.GONE);
        }
    }

    /**
     * 显示停止dialog
     */
    private void showStopDialog() {
        // Pauses before the dialog appears, so the timer stops counting while the user decides.
        switchPlayBtn(false);
        soundPlayUtil.stopSport();

        stopDialog = new Dialog(this, R.style.LockDialogStyle);
        View view = LayoutInflater.from(this).inflate(R.layout.v_stop_dialog, null);
        CircleProgressView progressView = view.findViewById(R.id.runFinishBut2);
        // When the circular progress completes, onFinish is called.
        progressView.setOnFinishListener(this);
        view.findViewById(R.id.runFinishBut1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopDialog.dismiss();
                //切换运动的UI
                switchPlayBtn(true);

                soundPlayUtil.continueSport();
            }
        });

        // Any dismissal resumes the run, including dismissal by the back key and the dismiss in
        // onFinish before RunSaveAct opens.
        stopDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //切换运动的UI
                switchPlayBtn(true);
            }
        });

        stopDialog.setContentView(view);
        stopDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layer://运动设置
                startActivity(new Intent(this, RunSetAct.class));
                break;
            case R.id.right_layer://心电
                // Without a connection this opens device selection; with one, the manager's
                // oneKmDatas list is passed as the "datas" extra that RunEcgAct reads.
                if (!StatusConstants.BLE_CONNECT) {
                    startActivity(new Intent(this, BleDeviceActivity.class));

                } else {
                    Intent intent = new Intent(this, RunEcgAct.class);
                    intent.putExtra("datas", sportDataManager.oneKmDatas);
                    startActivity(intent);
                }
                break;
            case R.id.iv_shanghua://上滑
                swithTopView(true);
                break;
            case R.id.runStartFL:
                showStopDialog();
                break;
            case R.id.tv_hr://下滑
                swithTopView(false);
                break;

            case R.id.sound_layer://切换声音
                // Toggles the stored voice setting and its icon; onResume sets the same icon from
                // RunSetUtil.
                if (runSetUtil.getRunOepn()) {
                    runSetUtil.setRunOpen(false);
                    ivSound.setImageResource(R.drawable.jinyin);
                } else {
                    runSetUtil.setRunOpen(true);
                    ivSound.setImageResource(R.drawable.shengyin);
                }
                break;
            case R.id.lock_layer://锁屏
                showLockDialog();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the lock dialog is up, returning false leaves the back key unhandled here.
            if (isLockScreen) {
                return false;
            }
            // Asks before leaving. On confirm, MPApp.curSportData is cleared and the screen
            // finishes without saving; returning true keeps the key from closing the screen
            // directly.
            DialogHelper.showHintDialog3(this, getString(R.string.run_exit), getString(R.string.cancel_label), getString(R.string.confirm_label), new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    MPApp.curSportData = null;
                    finish();
                }
            }, null, R.color.main_theme_color);
            return true;
        }
        return false;
    }

    @Override
    public void onFinish() {
        //结束跑步
        MPApp.curSportData = sportDataManager.stopSport();
        if (MPApp.curSportData != null) {
            // Integer division in minutes: 179 seconds gives 2 and takes the short-run branch,
            // while 180 seconds gives 3 and opens RunSaveAct. The result stays in
            // MPApp.curSportData, and only the device name goes in the intent.
            int tm = MPApp.curSportData.time / 60;
            if (tm >= 3) {
                stopDialog.dismiss();

                Intent intent = new Intent(this, RunSaveAct.class);
                intent.putExtra("leName", deviceLeName);
                startActivity(intent);
                finish();
            } else {
                // For short runs, the first callback clears the result and finishes; the second
                // closes both dialogs and resumes the run.
                DialogHelper.showHintDialog2(this, getString(R.string.less_min), getString(R.string.cancel_label), getString(R.string.end_sport_label), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        MPApp.curSportData = null;
                        finish();
                    }
                }, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        stopDialog.dismiss();

                        //切换运动的UI
                        switchPlayBtn(true);
                    }
                }, R.color.main_theme_color);
            }
        } else {
            // A null result leaves the stop dialog open and the run paused.
            AppToastUtil.showShortToast(this, getString(R.string.sport_data_error));
        }

    }
}
