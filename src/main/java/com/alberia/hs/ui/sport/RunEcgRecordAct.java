/*
 * Replays a recorded ECG. The activity loads a JSON table from the "datas" extra into the
 * right-hand list and gives the "ec" path to ParseEcgAsync, which parses the file off the UI
 * thread and sets the view's gain type from the parse result. When the parse callback fires, the
 * dialog closes, the samples are drawn and the handler starts a one-second tick that advances
 * sportTime, the progress text and the seek bar. The toggle button, the seek bar and the tick all
 * share isPause and sportTime. A playback position in seconds maps to a sample index as seconds
 * times BleConstants.oneSecondFrame.
 */
package com.alberia.hs.ui.sport;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.adapter.RealEcgAdapter;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.utils.DateUtil;
import com.alberia.hs.utils.EcgParseManager;
import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.view.EcgNewView;
import com.alberia.hs.view.TopbarView;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class RunEcgRecordAct extends BaseAct {

    private EcgNewView pv_ecg_path;
    //右侧listview的数据
    private ListView lvData;
    private RealEcgAdapter adapter;

    private TextView tv_ecg_protime;
    private SeekBar sb_ecg_progress;
    private ImageView iv_ecg_toggle;

    private EcgParseManager ecgParseManager;
    //全部的断点数;
    private int mAllTimeAtSecond = 0;
    //全部断点数的转换显示,如6'47
    private String mAllTimeString;
    /**
     * Current playback position in whole seconds. The tick increments it, setPercent overwrites
     * it, and it is compared with mAllTimeAtSecond to detect the end.
     */
    private int sportTime = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_real_record);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        pv_ecg_path = (EcgNewView) findViewById(R.id.pv_ecg_path);
        lvData = (ListView) findViewById(R.id.lv_data);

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


        sb_ecg_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is applied only when the finger lifts, so dragging does not move the
                // drawing until release; the tick then keeps counting from the chosen second.
                setPercent(seekBar.getProgress());
            }
        });

        ecgParseManager = new EcgParseManager(this, new EcgParseManager.ParseCallback() {
            @Override
            public void readEcgComplete(final List<Integer> datas) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the UI thread so the dialog, views and handler are always used
                        // from it, whatever thread reports completion.
                        loadDialogUtils.closeDialog();
                        int size = datas.size();
                        // Starts the tick at once; each handled message schedules the next one a
                        // second later for as long as playback is not paused.
                        handler.sendEmptyMessage(1);
                        pv_ecg_path.drawOfflineEcg(datas);
                        try {
                            // Integer division drops a trailing partial second: a sample count of
                            // 10.5 × oneSecondFrame gives 10, so the bar max and the total text
                            // both show 10 seconds.
                            mAllTimeAtSecond = size / BleConstants.oneSecondFrame;
                            mAllTimeString = DateUtil.secToTime(mAllTimeAtSecond);
                            tv_ecg_protime.setText("0'0/" + mAllTimeString);
                            sb_ecg_progress.setMax(mAllTimeAtSecond);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void ecgReadFile() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the loading dialog is closed on this path; no drawing or tick is
                        // started, and the total time stays unset.
                        loadDialogUtils.closeDialog();
                    }
                });
            }
        });

        initData();
    }

    /**
     * True while drawing and the tick are stopped. The tick checks it before counting and stops
     * rescheduling once it is set.
     */
    private boolean isPause = false;

    /**
     * 继续或暂停动态心电画图
     */
    private void toggleDrawECG() {
        // Pausing removes no messages: the next tick sees isPause and does not reschedule itself.
        if (!isPause) {
            isPause = true;
            iv_ecg_toggle.setImageResource(R.drawable.play_icon);
            pv_ecg_path.pauseDraw();
        } else {
            isPause = false;
            iv_ecg_toggle.setImageResource(R.drawable.suspend_icon);
            // When the position sits at the total length, playback rewinds to the start before
            // drawing resumes.
            if (sportTime == mAllTimeAtSecond) {
                setPercent(0);
                sb_ecg_progress.setProgress(sportTime);
            }
            pv_ecg_path.startDraw();
            // 避免暂停后快速继续时存在两条计时消息
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    /**
     * Jumps playback to a given second. For example, second 3 moves the view's draw index to 3 ×
     * oneSecondFrame samples, and the tick continues from 3.
     */
    private void setPercent(int second) {
        sportTime = second;
        int value = sportTime * BleConstants.oneSecondFrame;
        pv_ecg_path.setDrawIndex(value);
    }


    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A message that arrives while paused is dropped without rescheduling, which ends the
            // one-second chain.
            if (!isPause) {
                sportTime++;
                String protime = DateUtil.secToTime(sportTime);
                tv_ecg_protime.setText(protime + "/" + mAllTimeString);
                sb_ecg_progress.setProgress(sportTime);
                // At the end, the drawing is rewound to sample 0 and sportTime to 0, the bar
                // follows the new position and the button shows play. The message sent below then
                // finds isPause set and stops the chain.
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

    private void initData() {
        loadDialogUtils = new LoadDialogUtils(this);
        //一个问题是获取到的text是List<ArrayList<String>>类型，本身应该这样定义再转
        String data = getIntent().getStringExtra("datas");
        // Without this extra, the list gets no adapter.
        if (!TextUtils.isEmpty(data)) {
            List<ArrayList<String>> list = new Gson().fromJson(data, new TypeToken<List<ArrayList<String>>>() {
            }.getType());
            adapter = new RealEcgAdapter(this, list);
            lvData.setAdapter(adapter);
        }

        String pathString = getIntent().getStringExtra("ec");
        // Without an ECG path, nothing is parsed, the dialog never opens and no tick starts.
        if (!TextUtils.isEmpty(pathString)) {
            loadDialogUtils.startLoading(getString(R.string.loading_parse_msg));
            // The suspend icon is shown because playback starts on its own once parsing completes.
            iv_ecg_toggle.setImageResource(R.drawable.suspend_icon);
            new ParseEcgAsync().execute(pathString);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the parser's file and stops both drawing and the tick, so no scheduled message
        // updates views after the activity is gone.
        if (ecgParseManager != null)
            ecgParseManager.closeReadFile();
        if (pv_ecg_path != null) {
            pv_ecg_path.pauseDraw();
        }
        if (handler != null) {
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    class ParseEcgAsync extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // The boolean returned by parseReplayEcg picks the gain constant; 150 is passed
            // unchanged in both cases.
            if (ecgParseManager.parseReplayEcg(params[0])) {
                pv_ecg_path.setEcgType(150, BleConstants.EXCEPTION_V6_GAINK);
            } else {
                pv_ecg_path.setEcgType(150, BleConstants.EXCEPTION_XDT_GAINK);
            }
            return null;
        }
    }
}
