package com.alberia.hs.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time formatting and parsing, in the device's time zone.
 */
public class DateUtil {

    public static String getTimeFormat(long time, String pattern, Locale locale) {
        return new SimpleDateFormat(pattern, locale).format(new Date(time));
    }

    /** "yyyy-M-d" (the date pickers' form) to epoch ms; 0 if it does not parse */
    public static long strToTime(String date) {
        return parse(date, "yyyy-MM-dd");
    }

    /** "yyyy/M/d H:m" (the date-time pickers' form) to epoch ms; 0 if it does not parse */
    public static long strToTime2(String date) {
        return parse(date, "yyyy/MM/dd HH:mm");
    }

    private static long parse(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** two digits: 5 gives "05" */
    public static String unitFormat(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /** playback time as minutes'seconds: 95 gives "1'35", 0 gives "0'0" */
    public static String secToTime(int sec) {
        return sec / 60 + "'" + sec % 60;
    }

    /** a record's duration, as secToTime */
    public static String secToTime(Context context, int sec) {
        return secToTime(sec);
    }

    /** the length that was actually read, appended after the recorded duration: " (1'28)" */
    public static String getRealTime(Context context, int sec) {
        return " (" + secToTime(sec) + ")";
    }

    /** elapsed run time for chart labels: "mm:ss", or "h:mm:ss" from one hour on */
    public static String secToFormattedTime(int sec) {
        String minSec = unitFormat(sec / 60 % 60) + ":" + unitFormat(sec % 60);
        return sec >= 3600 ? sec / 3600 + ":" + minSec : minSec;
    }

    /** a pace in seconds per km: 400 gives 6'40'' */
    public static String secToPaceTime(Integer sec) {
        return sec / 60 + "'" + unitFormat(sec % 60) + "''";
    }

    /** the clock time of a timestamp, "HH:mm:ss" */
    public static String timeFormartHR(long time) {
        return getTimeFormat(time, "HH:mm:ss", Locale.CHINA);
    }
}
