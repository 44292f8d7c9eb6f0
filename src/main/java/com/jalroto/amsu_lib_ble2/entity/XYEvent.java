/*
 * Holds one set of monitored readings: systolic and diastolic pressure, pulse, an arrhythmia
 * value, a type code, press and heartbeat, printable for logging.
 */
package com.jalroto.amsu_lib_ble2.entity;

import android.support.annotation.NonNull;

/**
 * 监测到的数据
 */
public class XYEvent {

    //收缩压
    public  int systolic;
    //舒张压
    public  int diastolic;
    //心率
    public int pulse;
    //心率失常
    public int heartAnomaly;

    public  int type;

    /**
     * 压力
     */
    public int press;

    public int heartbeat;

    @Override
    @NonNull
    public String toString() {
        return "press="+press+"--heartbeat="+heartbeat+"--systolic="+systolic+"--diastolic="+diastolic+"--pulse="+pulse+"--heartAnomaly="+heartAnomaly+"--type="+type;
    }
}
