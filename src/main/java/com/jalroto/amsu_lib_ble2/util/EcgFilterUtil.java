package com.jalroto.amsu_lib_ble2.util;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;

/**
 * ECG monitoring band filters, one sample at a time: a 2nd-order Butterworth low-pass at 40 Hz and
 * a 1st-order high-pass at 0.5 Hz (baseline wander), both IIR by the bilinear transform. Each
 * filter keeps its own state, so one instance serves one sample stream (this one replays files).
 */
public class EcgFilterUtil {
    private static final double LP_CUTOFF = 40;
    private static final double HP_CUTOFF = 0.5;
    private static EcgFilterUtil mInstance;

    int sampleRate;
    private double lpB0, lpB1, lpB2, lpA1, lpA2;
    private double lpX1, lpX2, lpY1, lpY2;
    private double hpB0, hpA1;
    private double hpX1, hpY1;

    EcgFilterUtil() {
        Initfilter(BleConstants.oneSecondFrame);
    }

    public static EcgFilterUtil getInstance() {
        if (mInstance == null) {
            mInstance = new EcgFilterUtil();
        }
        return mInstance;
    }

    /**
     * Sets the coefficients for the sample rate (samples per second) and clears both filters.
     */
    public void Initfilter(int sampleRate) {
        this.sampleRate = sampleRate;
        double k = Math.tan(Math.PI * Math.min(LP_CUTOFF, 0.45 * sampleRate) / sampleRate);
        double norm = 1 / (1 + Math.sqrt(2) * k + k * k);
        lpB0 = k * k * norm;
        lpB1 = 2 * lpB0;
        lpB2 = lpB0;
        lpA1 = 2 * (k * k - 1) * norm;
        lpA2 = (1 - Math.sqrt(2) * k + k * k) * norm;
        double kh = Math.tan(Math.PI * HP_CUTOFF / sampleRate);
        hpB0 = 1 / (1 + kh);
        hpA1 = (kh - 1) / (kh + 1);
        lpX1 = lpX2 = lpY1 = lpY2 = 0;
        hpX1 = hpY1 = 0;
    }

    public int miniEcgFilterLp(int x) {
        double y = lpB0 * x + lpB1 * lpX1 + lpB2 * lpX2 - lpA1 * lpY1 - lpA2 * lpY2;
        lpX2 = lpX1;
        lpX1 = x;
        lpY2 = lpY1;
        lpY1 = y;
        return (int) Math.round(y);
    }

    public int miniEcgFilterHp(int x) {
        double y = hpB0 * (x - hpX1) - hpA1 * hpY1;
        hpX1 = x;
        hpY1 = y;
        return (int) Math.round(y);
    }
}
