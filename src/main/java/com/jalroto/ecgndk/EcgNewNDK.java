/*
 * Loads the ecgNew native library when the class initializes and exposes its ECG analysis call.
 */
package com.jalroto.ecgndk;

/**
 * 新算法硬编码
 */

public class EcgNewNDK {

    static {
        System.loadLibrary("ecgNew");
    }

    /**
     * 调用native心电分析
     */
    public native static EcgNewEntity getEcgResult(double []hardCode,long arrAyLength,int ecgEncode,int deviceType);
}
