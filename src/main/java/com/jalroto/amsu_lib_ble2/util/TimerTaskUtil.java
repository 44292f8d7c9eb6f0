package com.jalroto.amsu_lib_ble2.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs one task repeatedly on its own timer thread until cancelled.
 */
public class TimerTaskUtil {
    private Timer timer;

    /**
     * Runs task every period ms, the first time after one period. A running task is replaced.
     */
    public void startTimeRiseTimerTask(int period, TimerTask task) {
        cancelTimerTask();
        timer = new Timer();
        timer.schedule(task, period, period);
    }

    public void cancelTimerTask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
