/*
 * Shows a 3-2-1 countdown before a run, then opens the run screen. onCreate posts the first
 * message at once; each message lowers count, plays that number's sound, shows it with a shrink
 * animation and posts the next one a second later. At zero the handler plays the start sound,
 * starts RunAct and finishes. The skip button drops the pending message and takes the same exit at
 * once.
 */
package com.alberia.hs.ui.sport;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.utils.SoundPlayUtil;

/** 
* 跑步的倒计时页面
 */
public class RunTimeCountdownActivity extends Activity {

    private TextView tv_countdown_count;

    private final int HANDLER_COUNT_DOWN = 111;

    /**
     * Starts one above the first number shown, because the handler decrements before displaying: 4
     * becomes 3, 2, 1, and then 0 starts the run.
     */
    private int count = 4;

    SoundPlayUtil soundPlayUtil;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skip may already have finished the activity; without this check a message that is
            // still queued would start RunAct a second time.
            if(!isFinishing()){
                count -- ;
                if(count > 0){
                    soundPlayUtil.playSignAudio(count);
                    tv_countdown_count.setText(String.valueOf(count));
                    startAnimation(tv_countdown_count);
                    // Re-posted only while count is still positive, so the chain stops by itself
                    // after the zero step.
                    handler.sendEmptyMessageDelayed(HANDLER_COUNT_DOWN,1000);
                }
                if(count == 0){
                    // 开始跑步的提示音
                    soundPlayUtil.playSignAudio(78);
                    Intent intent = new Intent(RunTimeCountdownActivity.this,RunAct.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_time_countdown);
        tv_countdown_count = findViewById(R.id.tv_countdown_count);


        soundPlayUtil = new SoundPlayUtil(this);
        findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeMessages(HANDLER_COUNT_DOWN);
                soundPlayUtil.playSignAudio(78);

                Intent intent = new Intent(RunTimeCountdownActivity.this,RunAct.class);
                startActivity(intent);
                finish();
            }
        });

        handler.sendEmptyMessage(HANDLER_COUNT_DOWN);
    }

    @Override
    protected void onDestroy() {
        // Drops any queued tick so the handler does not act on a destroyed activity.
        handler.removeMessages(HANDLER_COUNT_DOWN);
        super.onDestroy();
    }

    private void startAnimation(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        // Scales from double size down to normal over 500 ms, which is half of each one-second
        // tick.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 2f, 1f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 2f, 1f);
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        animatorSet.setDuration(500).start();
    }


}
