/*
 * Holds the per-finding counts returned by native ECG analysis, with two sums over them.
 */
package com.jalroto.ecgndk;

/**
 * ndk返回结果实体
 */
public class EcgNewEntity {
    public int RR_Tachycardia;  //心动过速
    public int RR_Bradycardia;  //心动过缓
    public int RR_Apb;          //房早
    public int RR_Pvc;          //室早
    public int arrest;          //搏动停止
    public int vt;

    public EcgNewEntity() {
    }

    /**
     * Adds all six counts.
     */
    public int getTotal() {
        return RR_Tachycardia + RR_Bradycardia + RR_Apb + RR_Pvc + arrest + vt;
    }

    /**
     * Leaves out the tachycardia and bradycardia counts and sums the other four.
     */
    public int getRunTotal() {
        return RR_Apb + RR_Pvc + arrest + vt;
    }

    @Override
    public String toString() {
        // Fields are joined with "--" separators.
        return "RR_Tachycardia=" + RR_Tachycardia +
                "--RR_Bradycardia=" + RR_Bradycardia +
                "--RR_Apb=" + RR_Apb +
                "--RR_Pvc=" + RR_Pvc +
                "--arrest=" + arrest +
                "--vt=" + vt;
    }
}
