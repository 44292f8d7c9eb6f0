/*
 * Shows msg as a short centred CustomToast, building a new one on each call and keeping only the
 * latest in a static field.
 */
package com.jalroto.amsu_lib_ble2.util;

import android.content.Context;

public class AppToastUtil {
    private static CustomToast toast;
    public static void showShortToast(Context mContext, String msg) {
        toast = new CustomToast.Maker(mContext).makeCenterToast(msg);
        toast.show();
    }
}
