/*
 * Holds one typed float reading, a type code with its value, printable for logging.
 */
package com.jalroto.amsu_lib_ble2.entity;

import android.support.annotation.NonNull;

public class ETBEvent {
    //数据类型
    public int type;
    //数据值
    public float value;

    @Override
    @NonNull
    public String toString() {
        return "type="+type+"--value="+value;
    }
}
