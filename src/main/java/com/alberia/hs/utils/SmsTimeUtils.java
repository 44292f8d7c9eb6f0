/*
 * Runs one shared 60-second resend countdown for a verification-code button. check decides whether
 * a window is still running and seeds the remaining count. startCountdown then ticks that count
 * once per second on a Timer thread and relays each value through a Handler, which updates the
 * button text. All state is static, so every screen shares the same countdown.
 */
package com.alberia.hs.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.alberia.hs.MPApp;
import com.alberia.hs.R;

import java.util.Timer;
import java.util.TimerTask;

public class SmsTimeUtils {

    // 监听时间的Timer
    private static Timer countdownTimer;
    private static TextView tvSendCode;
    public static final int SETTING_FINANCE_ACCOUNT_TIME = 1;
    private static final int COUNT = 60;
    private static long SETTING_FINANCE_ACCOUNT_TIME_END;
    private static int CURR_COUNT;

    /**
     * 查询一分钟倒计时是否仍在进行
     */
    public static boolean check(boolean checkOnly) {
        long currTime = System.currentTimeMillis();

        // Past the end time, this returns false; with checkOnly false it also opens a new window,
        // e.g. at time T it sets the end to T+60000 ms and the count to 60.
        if (currTime > SETTING_FINANCE_ACCOUNT_TIME_END) {
            if (!checkOnly) {
                //已过一分钟，重新开始一分钟倒计时
                CURR_COUNT = COUNT;
                SETTING_FINANCE_ACCOUNT_TIME_END = currTime + 60000L;
            }
            return false;
        }
        // While a window runs, the count becomes the whole seconds left, e.g. 42,500 ms gives 42,
        // so a reopened screen resumes from there.
        CURR_COUNT = (int) (SETTING_FINANCE_ACCOUNT_TIME_END - currTime) / 1000;
        return true;
    }
    public static void startCountdown(TextView tv) {
        tvSendCode = tv;
        // A second call while a timer exists only swaps the target view. Call check(false) first:
        // CURR_COUNT starts at 0, and a first tick of 0 ends the countdown at once.
        if (countdownTimer == null) {
            countdownTimer = new Timer();
            countdownTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    // Posts the current value and then decrements it, so a count of 60 sends 60,
                    // 59, ... down to 0.
                    msg.what = CURR_COUNT--;
                    handler.sendMessage(msg);
                }
            }, 0, 1000);
        }
    }

   /**
    * Needs a view already stored by startCountdown.
    */
   public static void setSendEnabled(){
       if (countdownTimer != null) {
           countdownTimer.cancel();
           countdownTimer = null;
       }
       tvSendCode.setText(MPApp.getAppContext().getString(R.string.login_verify_send));
       tvSendCode.setEnabled(true);
   }

    @SuppressLint("HandlerLeak")
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                tvSendCode.setText(MPApp.getAppContext().getString(R.string.login_verify_send));
                tvSendCode.setEnabled(true);
            } else {
                tvSendCode.setText(msg.what + "s " + MPApp.getAppContext().getString(R.string.more_label9));
                tvSendCode.setEnabled(false);
            }
            super.handleMessage(msg);
        }
    };

}
