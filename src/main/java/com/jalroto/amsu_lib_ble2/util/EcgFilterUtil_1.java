package com.jalroto.amsu_lib_ble2.util;

/**
 * The same filters for the live packet stream, which passes its sample rate with every sample.
 */
public class EcgFilterUtil_1 extends EcgFilterUtil {
    private static EcgFilterUtil_1 mInstance;

    public static EcgFilterUtil_1 getInstance() {
        if (mInstance == null) {
            mInstance = new EcgFilterUtil_1();
        }
        return mInstance;
    }

    public int miniEcgFilterLp(int sampleRate, int x) {
        if (sampleRate != this.sampleRate) {
            Initfilter(sampleRate);
        }
        return miniEcgFilterLp(x);
    }

    public int miniEcgFilterHp(int sampleRate, int x) {
        if (sampleRate != this.sampleRate) {
            Initfilter(sampleRate);
        }
        return miniEcgFilterHp(x);
    }
}
