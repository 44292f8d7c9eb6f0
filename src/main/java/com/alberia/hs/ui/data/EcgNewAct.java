/*
 * Replays a stored ECG recording that arrives in the launching intent as an EcgEntity. loadData
 * picks a file path from the entity and runs ParseEcgAsync, which has EcgParseManager read the
 * file in the background. Results come back through parseCallback, and parseEcgSuccess then gives
 * the samples to EcgNewView, works out the playable length in seconds, fills the time axis and
 * places the highest and lowest heart-rate markers. A handler chain of message 1 advances
 * sportTime once a second while isPause is false, keeping the seek bar and label in step;
 * toggleDrawECG and the seek bar move the same sportTime. initView must run before loadData,
 * because the parse manager and views that loadData uses are created there.
 */
package com.alberia.hs.ui.data;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.entity.EcgEntity;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.CommonUtil;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.EcgParseManager;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.view.EcgNewView;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;

import java.util.List;
import java.util.Locale;

public class EcgNewAct extends BaseAct implements View.OnClickListener {
    private EcgEntity ecgEntity;
    /**
     * Pixel left margins for the high and low heart-rate markers, set in parseEcgSuccess. They
     * stay 0 when the moment is not after the start or maps to under 1 dp, and setClickTime then
     * uses its fixed fallback position.
     */
    private int hrHighMargin;
    private int hrLowMargin;
    private LinearLayout tagLayer;
    private TextView tvZhouLeft;
    private TextView tvZhouRight;
    private TextView btnHightEcg;
    private TextView btnLowEcg;
    private ImageView ivTag;
    private TextView tvDate;
    private TextView tvTime;
    private TextView tvTime1;
    private TextView tvTime2;
    private EcgNewView pv_ecg_path;
    private ImageView iv_ecg_toggle;
    private SeekBar sb_ecg_progress;
    private TextView tv_ecg_protime;

    private final String TAG = "EcgNewAct";

    private int mAllTimeAtSecond = 0;//总的运动时长
    /**
     * Width in dp of the time axis that heart-rate moments are scaled onto in parseEcgSuccess.
     */
    private int pbViewWidth = 220;

    private int sportTime = 0; //已经经过的时间

    private boolean isPause = false;//是否暂停绘制

    /**
     * 每秒更新播放进度，播放结束时自动停止
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Each tick posts the next one a second later only while playing, so pausing ends the
        // chain and toggleDrawECG has to start a new one. At the end of the recording the position
        // is reset to 0 and isPause is set, so the one tick still posted below finds playback
        // paused and stops.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isPause) {
                sportTime++;
                //显示当前的运动时间
                String sportTimeFormat = DateUtil.secToTime(sportTime);
                // mAllTimeString is set in parseEcgSuccess, in the same main-thread run that first
                // posts this message, so it is filled before the first tick.
                tv_ecg_protime.setText(sportTimeFormat + "/" + mAllTimeString);
                //顺便把进度条显示一下
                sb_ecg_progress.setProgress(sportTime);
                //判断时间，自动停止
                if (sportTime >= mAllTimeAtSecond) {
                    setPercent(0);
                    sb_ecg_progress.setProgress(sportTime);
                    isPause = true;
                    iv_ecg_toggle.setImageResource(R.drawable.play_icon);
                    pv_ecg_path.pauseDraw();
                }
                handler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    };
    private String mAllTimeString;
    /**
     * Recording start in milliseconds, as the 1000 ms per second steps below show; a value of 0 or
     * less skips the axis and marker setup.
     */
    private long startTime;
    private long lowTime;
    private long highTime;
    /**
     * Recorded duration in seconds from the entity, used as an upper bound for the playable
     * length.
     */
    private int timeLeft;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_ecg_new);
        initView();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ecgParseManager != null) {
            ecgParseManager.closeReadFile();
        }
        if (pv_ecg_path != null) {
            pv_ecg_path.pauseDraw();
        }
        // Drops any pending tick so the handler does not update views after the activity is gone.
        if (handler != null) {
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        tagLayer = (LinearLayout) findViewById(R.id.tag_layer);

        tvZhouLeft = (TextView) findViewById(R.id.tv_zhou_left);
        tvZhouRight = (TextView) findViewById(R.id.tv_zhou_right);

        btnHightEcg = (TextView) findViewById(R.id.btn_high_ecg);
        btnHightEcg.setOnClickListener(this);
        btnLowEcg = (TextView) findViewById(R.id.btn_low_ecg);
        btnLowEcg.setOnClickListener(this);
        ivTag = (ImageView) findViewById(R.id.iv_tag);

        tvDate = (TextView) findViewById(R.id.tv_tag_date);
        tvTime = (TextView) findViewById(R.id.tv_tag_time);

        tvTime1 = (TextView) findViewById(R.id.tv_time);
        tvTime2 = (TextView) findViewById(R.id.tv_time2);

        pv_ecg_path = (EcgNewView) findViewById(R.id.pv_ecg_path);
        iv_ecg_toggle = (ImageView) findViewById(R.id.iv_ecg_toggle);
        sb_ecg_progress = (SeekBar) findViewById(R.id.sb_ecg_progress);
        tv_ecg_protime = (TextView) findViewById(R.id.tv_ecg_protime);
        iv_ecg_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawECG();
            }
        });
        // Seek bar progress is in seconds, since its max is set to mAllTimeAtSecond. The draw
        // position is applied only when the drag ends, not on every change.
        sb_ecg_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int percent = seekBar.getProgress();
                setPercent(percent);
            }
        });
        // Created here so that loadData can start parsing right away; parseCallback is a field
        // initializer, so it is already assigned before onCreate runs.
        ecgParseManager = new EcgParseManager(this, parseCallback);
    }


    private EcgParseManager ecgParseManager;

    private void loadData() {
        loadDialogUtils = new LoadDialogUtils(this);
        //心电
        ecgEntity = getIntent().getParcelableExtra("entity");
        if (ecgEntity != null) {
            long maxhrTime = ecgEntity.maxhrTime;//最高心率的时间
            long minhrTime = ecgEntity.minhrTime;//最低心率的时间
            int maxhr = ecgEntity.maxhr;//最大心率
            btnHightEcg.append("(" + maxhr + ")");
            int minhr = ecgEntity.minhr;//最小心率
            btnLowEcg.append("(" + minhr + ")");
            calTime(ecgEntity.timelong, ecgEntity.time, maxhrTime, minhrTime);

            // isDiy 0 selects ecgFilePath and the parseRealEcgReplayFile reader; any other value
            // selects ec and parseReplayEcg, matching the branch in ParseEcgAsync. An empty path
            // means no parse and no playback.
            int ecgVersion = ecgEntity.isDiy;
            String filePath = "";
            if (ecgVersion == 0x00) {
                filePath = ecgEntity.ecgFilePath;
            } else {
                filePath = ecgEntity.ec;
            }
            if (!TextUtils.isEmpty(filePath)) {
                loadDialogUtils.startLoading(getString(R.string.loading_parse_msg));
                // Shows the pause icon ahead of time because playback starts by itself once
                // parsing succeeds.
                iv_ecg_toggle.setImageResource(R.drawable.suspend_icon);
                new ParseEcgAsync().execute(filePath);
            }
        }
    }

    /**
     * Only stores the entity's times for later use by setClickTime and parseEcgSuccess; the
     * duration label written here is appended to later by parseEcgSuccess.
     */
    private void calTime(int time, long start, long maxhrTime, long minHrTime) {
        highTime = maxhrTime;
        lowTime = minHrTime;
        timeLeft = time;
        startTime = start;
        if (time > 0) {
            tvTime1.setText(DateUtil.secToTime(this, time));
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_high_ecg:
                btnHightEcg.setBackgroundResource(R.drawable.ecg_blue_select);
                btnHightEcg.setTextColor(getResources().getColor(R.color.white));
                btnLowEcg.setBackgroundResource(R.drawable.ecg_blue_default);
                btnLowEcg.setTextColor(getResources().getColor(R.color.main_theme_color));
                // Marker and tag positions come from margins computed in parseEcgSuccess, so
                // before parsing finishes both sit at the fallback position.
                setClickTime(btnHightEcg, hrHighMargin, highTime);
                break;
            case R.id.btn_low_ecg:
                btnHightEcg.setBackgroundResource(R.drawable.ecg_blue_default);
                btnHightEcg.setTextColor(getResources().getColor(R.color.main_theme_color));
                btnLowEcg.setBackgroundResource(R.drawable.ecg_blue_select);
                btnLowEcg.setTextColor(getResources().getColor(R.color.white));
                setClickTime(btnLowEcg, hrLowMargin, lowTime);
                break;
        }
    }


    @SuppressLint("StaticFieldLeak")
    class ParseEcgAsync extends AsyncTask<String, Void, String> {

        /**
         * Samples do not come back through the return value; EcgParseManager delivers them through
         * parseCallback. The boolean only picks the gain passed to the view, with 150 as the first
         * argument in both cases.
         */
        @Override
        protected String doInBackground(String... strings) {
            boolean isParseSuccess;
            if (ecgEntity.isDiy == 0) {
                isParseSuccess = ecgParseManager.parseRealEcgReplayFile(strings[0]);
            } else {
                isParseSuccess = ecgParseManager.parseReplayEcg(strings[0]);
            }

            // 根据解析结果选择心电增益
            if (isParseSuccess) {
                pv_ecg_path.setEcgType(150, BleConstants.EXCEPTION_V6_GAINK);
            } else {
                pv_ecg_path.setEcgType(150, BleConstants.EXCEPTION_XDT_GAINK);
            }

            return null;
        }
    }


    private void setClickTime(TextView textView, int left, long time) {
        // Date and time of the chosen heart-rate moment, read as epoch milliseconds.
        tvDate.setText(DateUtil.getTimeFormat(time, "yyyy.MM.dd", Locale.CHINA));
        tvTime.setText(DateUtil.getTimeFormat(time, "HH:mm:ss", Locale.CHINA));
        if (left > 0) {
            RelativeLayout.LayoutParams ivLp = (RelativeLayout.LayoutParams) ivTag.getLayoutParams();
            ivLp.leftMargin = left;
            ivTag.setLayoutParams(ivLp);
            ivTag.setVisibility(View.VISIBLE);

            // Half of a 70 dp tag width. Shifting the tag layer left by this centres it over the
            // marker; when the marker is closer to the edge than that, the layer keeps its
            // existing margin.
            int tagLeft = CommonUtil.dip2px(EcgNewAct.this, 70) / 2;
            if (left > tagLeft) {
                RelativeLayout.LayoutParams tagLp = (RelativeLayout.LayoutParams) tagLayer.getLayoutParams();
                tagLp.leftMargin = left - tagLeft;
                tagLayer.setLayoutParams(tagLp);
            }

            tagLayer.setVisibility(View.VISIBLE);
        } else {
            // Without a computed margin the marker is placed at a fixed 40 dp from the left.
            RelativeLayout.LayoutParams ivLp = (RelativeLayout.LayoutParams) ivTag.getLayoutParams();
            ivLp.leftMargin = CommonUtil.dip2px(EcgNewAct.this, 40);
            ivTag.setLayoutParams(ivLp);
            ivTag.setVisibility(View.VISIBLE);
            tagLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 启动/暂停 绘制心电操作
     */
    private void toggleDrawECG() {
        if (!isPause) {//开始暂停
            isPause = true;
            iv_ecg_toggle.setImageResource(R.drawable.play_icon);
            pv_ecg_path.pauseDraw();
        } else {
            //继续绘制，若已播放完毕则从头开始
            isPause = false;
            iv_ecg_toggle.setImageResource(R.drawable.suspend_icon);
            // Restarts from the beginning when the position sits at the very end, for example
            // after the seek bar was dragged to its maximum.
            if (sportTime == mAllTimeAtSecond) {
                setPercent(0);
                sb_ecg_progress.setProgress(sportTime);
            }
            pv_ecg_path.startDraw();
            // Removing a pending tick before posting prevents two chains from running, which would
            // advance sportTime twice a second.
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * 根据当前的运动时间更新心电数据绘制的点
     *
     * @param second 已播放的秒数
     */
    private void setPercent(int second) {
        //更新seekBar对应的心电绘制理论数值的下标
        sportTime = second;
        // Index into the sample list at oneSecondFrame samples per second; second 12 gives 12 ×
        // oneSecondFrame.
        int drawIndex = sportTime * BleConstants.oneSecondFrame;
        pv_ecg_path.setDrawIndex(drawIndex);
    }

    private void parseEcgError() {
        // Posted to the main thread because the callback may arrive from the parsing thread. On
        // failure only the loading dialog is closed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadDialogUtils.closeDialog();
            }
        });
    }

    private void parseEcgSuccess(List<Integer> ectData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                loadDialogUtils.closeDialog();

                try {
                    int len = ectData.size();

                    // Starts the one-second tick chain. Its first tick runs after this runnable
                    // finishes, when the length fields below are already set.
                    handler.sendEmptyMessage(1);
                    pv_ecg_path.drawOfflineEcg(ectData);

                    // Playable length in whole seconds, dropping a partial last second and capped
                    // at the recorded duration; for example, 125.5 seconds of samples with
                    // timeLeft 120 gives 120.
                    int words = len / BleConstants.oneSecondFrame;
                    if (words > timeLeft) {
                        words = timeLeft;
                    }

                    if (startTime > 0) {

                        // The axis end is the start plus the playable length in milliseconds, so
                        // the right-hand label matches the samples actually drawn.
                        long endTime = startTime + words * 1000;

                        tvZhouLeft.setText(DateUtil.getTimeFormat(startTime, "HH:mm", Locale.CHINA));
                        tvZhouRight.setText(DateUtil.getTimeFormat(endTime, "HH:mm", Locale.CHINA));

                        String time2Tv = DateUtil.timeFormartHR(startTime) + "至" + DateUtil.timeFormartHR(endTime);
                        tvTime2.setText(time2Tv);

                        long highDiff = highTime - startTime;
                        if (highDiff > 0 && words > 0) {
                            // Seconds from the start scaled onto the 220 dp axis: 30 s into a 120
                            // s recording gives 30 × 220 / 120 = 55 dp, and the pixels for 55 dp
                            // plus a 36 dp offset become the margin. Integer division truncates,
                            // so a moment that scales to under 1 dp leaves the margin at 0.
                            int hrHighLeft = (int) (highDiff / 1000 * pbViewWidth / words);
                            if (hrHighLeft > 0) {
                                hrHighMargin = CommonUtil.dip2px(EcgNewAct.this, hrHighLeft)
                                        + CommonUtil.dip2px(EcgNewAct.this, 36);
                            }
                        }

                        long lowDiff = lowTime - startTime;
                        if (lowDiff > 0 && words > 0) {
                            int hrLowLeft = (int) (lowDiff / 1000 * pbViewWidth / words);
                            if (hrLowLeft > 0) {
                                hrLowMargin = CommonUtil.dip2px(EcgNewAct.this, hrLowLeft)
                                        + CommonUtil.dip2px(EcgNewAct.this, 36);
                            }
                        }
                    }

                    String realTime = DateUtil.getRealTime(EcgNewAct.this, words);
                    tvTime1.append(realTime);

                    mAllTimeAtSecond = words;
                    mAllTimeString = DateUtil.secToTime(mAllTimeAtSecond);
                    // Initial progress label shown before the first tick.
                    String defaultTimeFormat = "0'0" + "/" + mAllTimeString;
                    tv_ecg_protime.setText(defaultTimeFormat);

                    // Makes seek bar progress count seconds, matching sportTime.
                    sb_ecg_progress.setMax(mAllTimeAtSecond);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Passes EcgParseManager results to this activity; ecgReadFile is routed to the error path.
     */
    private EcgParseManager.ParseCallback parseCallback = new EcgParseManager.ParseCallback() {
        @Override
        public void readEcgComplete(final List<Integer> ectData) {
            parseEcgSuccess(ectData);
        }

        @Override
        public void ecgReadFile() {
            parseEcgError();
        }
    };
}
