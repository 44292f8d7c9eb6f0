/*
 * Formats and summarizes workout data for display: pace statistics from a list of samples, a date
 * with a localized weekday, an elapsed time as hours:minutes:seconds, and the quarter of a month.
 * The methods are static and independent. Each one depends only on its arguments, string resources
 * and DateUtil.
 */
package com.alberia.hs.utils;

import android.content.Context;

import com.alberia.hs.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SportUtils {

    /**
     * 计算实时配速的最大值、最小值和平均值，只统计大于0的有效配速；
     * 最大值和最小值以列表第一个值为初始值。
     *
     * @param speedList
     */
    public static int[] setPaceMaxMinAverage(ArrayList<Integer> speedList) {
        // Requires a non-empty list. Example [0, 300, 280, 0, 320]: min starts at 0, so the min <=
        // 0 test lets 300 replace it, then 280; max ends at 320; the average is 900 / 3 = 300 by
        // integer division. If no value is positive, the result is the first element twice with an
        // average of 0.
        int average = 0,max = 0,min = 0,averageCount = 0;
        min = speedList.get(0);
        max = speedList.get(0);
        for (Integer pi : speedList) {
            if (pi > 0) {
                if (pi > max) {
                    max = pi;
                }
                if (pi < min || min <= 0) {
                    min = pi;
                }
                average += pi;
                averageCount++;
            }
        }
        if (averageCount > 0) {
            average = average/averageCount;
        }
        return new int[]{max,min,average};
    }

    /**
     * 运动的日期+星期
     */
    public static String getSportDate(Context context,long time) {
        // The date uses the resource pattern with Locale.CHINA, and a space plus the short weekday
        // name for Calendar.DAY_OF_WEEK is appended to it.
        String mainDate = DateUtil.getTimeFormat(time, context.getString(R.string.date_yyyy_MM_dd), Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        if (week == Calendar.MONDAY) {
            mainDate = mainDate + ' ' + context.getString(R.string.week_simple_1);
        } else if (week == Calendar.TUESDAY) {
            mainDate = mainDate + ' ' + context.getString(R.string.week_simple_2);
        } else if (week == Calendar.WEDNESDAY) {
            mainDate = mainDate + ' ' + context.getString(R.string.week_simple_3);
        } else if (week == Calendar.THURSDAY) {
            mainDate = mainDate + ' ' + context.getString(R.string.week_simple_4);
        } else if (week == Calendar.FRIDAY) {
            mainDate = mainDate + ' ' + context.getString(R.string.week_simple_5);
        } else if (week == Calendar.SATURDAY) {
            mainDate = mainDate + ' ' + context.getString(R.string.week_simple_6);
        } else if (week == Calendar.SUNDAY) {
            mainDate = mainDate + ' ' + context.getString(R.string.week_simple_7);
        }
        return mainDate;
    }

    public static String sportTime(int duration) {
        int second = 0;
        int mintue = 0;
        int hour = 0;
        // duration is in seconds, and zero or negative gives all parts 0. Example 3725: 62
        // minutes, so hour 1, minute 2, second 3725 - 3600 - 120 = 5. From 100 hours up, the
        // result is fixed at 99:59:59.
        if (duration > 0) {
            int mins = duration / 60;
            if (mins < 60) {
                mintue = mins;
                second = duration % 60;
            } else {
                hour = mins / 60;
                if (hour > 99) {
                    return "99:59:59";
                }
                mintue = mins % 60;
                second = duration - hour * 3600 - mintue * 60;
            }
        }
        StringBuilder result = new StringBuilder();
        String hours = DateUtil.unitFormat(hour);
        String minutes = DateUtil.unitFormat(mintue);
        String seconds = DateUtil.unitFormat(second);
        result.append(hours).append(":").append(minutes).append(":").append(seconds);
        return result.toString();
    }

    public static int getQuater(int month){
        // Expects a 1-based month, and anything outside 1 to 12 returns 0. Calendar.MONTH is
        // 0-based, so add 1 to its value before calling.
        if (month >= 1 && month <= 3){
            return 1;
        }else if (month >= 4 && month <= 6){
            return 2;
        }else if (month >= 7 && month <= 9){
            return 3;
        }else if (month >= 10 && month <= 12){
            return 4;
        }
        return 0;
    }

}
