/*
 * Plain holder of the latest readings and seven last-record timestamps, with no logic.
 */
package com.alberia.hs.entity;

public class TodayDataEntity {
    public int systolicPressure;
    public int diastolicPressure;
    public float beforeTang;
    public float afterTang;
    public float cholesterolTotal;
    public int uricAcidValue;
    public float lastBfr;
    public long lastNSTime;
    public long lastXTTime;
    public long lastXYTime;
    public long lastXZTime;
    public long lastEcgTime;
    public long lastTZTime;
}
