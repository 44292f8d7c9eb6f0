package com.jalroto.amsu_lib_ble2.util;

/**
 * Drawing scale of the live ECG view.
 */
public class EcgAccDataUtil {
    /** Current vertical scale rate; 1 draws one millivolt over the standard 10 mm. */
    public static double ECGSCALE_MODE_CURRENT = 1.0;
}
