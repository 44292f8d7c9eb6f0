package com.alberia.hs.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Number helpers: averages, rounding and lenient parsing of the numbers that arrive as text.
 */
public class CommonDataUtil {

    /** integer mean, 0 for an empty list */
    public static int getAVG(ArrayList<Integer> list) {
        return getAVG2(list);
    }

    public static int getAVG2(List<Integer> list) {
        if (list.isEmpty()) {
            return 0;
        }
        long sum = 0;
        for (int value : list) {
            sum += value;
        }
        return (int) (sum / list.size());
    }

    /** the ECG samples as the double[] the analysis takes */
    public static double[] getEcgIntArray(ArrayList<Integer> list) {
        double[] result = new double[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /** value rounded half up to scale decimals: 2.35f, 1 gives 2.4 */
    public static float getFloatValue(float value, int scale) {
        return new BigDecimal(Float.toString(value)).setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /** "70.5" gives 70.5; text that is no number gives 0 */
    public static float parseFloatValue(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return 0f;
        }
    }

    /** "70" and "70.0" give 70; text that is no number gives 0 */
    public static int parseIntValue(String value) {
        try {
            return (int) Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
