/*
 * Sends a message to the Android log at error level under the given tag.
 */
package com.alberia.hs.view.datepicker;

import android.util.Log;

/**
 * @描述 日志输出
 */
public class LogUtils {

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
