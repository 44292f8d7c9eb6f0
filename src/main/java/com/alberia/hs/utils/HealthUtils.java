/*
 * Provides cached health averages and maps result codes to evaluation text. The averages live in
 * two places: saveAvgCache writes the entity both to shared preferences and to the static
 * MPApp.avgEntity. The getters prefer the in-memory copy, fall back to preferences, and return 0
 * when neither holds data. The text methods translate a numeric category into a string resource
 * and return an empty string for any code they do not list.
 */
package com.alberia.hs.utils;

import android.content.Context;

import com.alberia.hs.MPApp;
import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.HealthAvgEntity;
import com.alberia.hs.entity.UserInfoEntity;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.google.gson.Gson;

public class HealthUtils {

    public static void saveAvgCache(HealthAvgEntity avgEntity) {
        // A null entity is ignored, leaving both the stored copy and MPApp.avgEntity unchanged.
        if (avgEntity != null) {
            Gson gson = new Gson();
            String result = gson.toJson(avgEntity);
            SharedPreferencesUtil.putStringValueFromSP(Constants.AVG_CACHE_KEY, result);
            MPApp.avgEntity = avgEntity;
        }
    }

    public static HealthAvgEntity getAvgCache() {
        return (HealthAvgEntity) SharedPreferencesUtil.getObjectFromSP(Constants.AVG_CACHE_KEY, HealthAvgEntity.class);
    }

    /**
     * 获取尿酸均值
     */
    public static float getNSAvg() {
        // The preference fallback does not fill MPApp.avgEntity, so every call reads preferences
        // again until saveAvgCache runs.
        HealthAvgEntity healthAvgEntity = MPApp.avgEntity;
        if (healthAvgEntity == null) {
            healthAvgEntity = getAvgCache();
        }
        if (healthAvgEntity != null) {
            return healthAvgEntity.uricAcidValue;
        } else {
            // With no cached data this returns 0f, the same value a stored zero would give.
            return 0f;
        }
    }

    /**
     * 获取胆固醇均值
     */
    public static float getXTAvg() {
        HealthAvgEntity healthAvgEntity = MPApp.avgEntity;
        if (healthAvgEntity == null) {
            healthAvgEntity = getAvgCache();
        }
        if (healthAvgEntity != null) {
            return healthAvgEntity.cholesterolTotal;
        } else {
            return 0f;
        }
    }

    /**
     * 获取 血压 健康评估文字
     */
    public static String getXueYaHealth(Context context, int healthType) {
        String result = "";
        // Codes 0 to 5 map to ya_health_1 through ya_health_6; any other code returns the empty
        // string.
        switch (healthType) {
            case 0:
                result = context.getString(R.string.ya_health_1);
                break;
            case 1:
                result = context.getString(R.string.ya_health_2);
                break;
            case 2:
                result = context.getString(R.string.ya_health_3);
                break;
            case 3:
                result = context.getString(R.string.ya_health_4);
                break;
            case 4:
                result = context.getString(R.string.ya_health_5);
                break;
            case 5:
                result = context.getString(R.string.ya_health_6);
                break;
        }
        return result;
    }

    /**
     * 获取血糖结果
     */
    public static String getXueTangHealth(Context context, int sugarType) {
        String result = "";
        UserInfoEntity user = UserUtil.getUser();
        // With no stored user the type is taken as 0; any dmType other than DM_TYPE_NONE selects
        // the second set of strings, and in both sets codes outside 0 to 3 return the empty
        // string.
        int dmType = user == null ? 0 : user.dmType;
        if (dmType == Constants.DM_TYPE_NONE) {
            switch (sugarType) {
                case 0:
                    result = context.getString(R.string.tang_health_1);
                    break;
                case 1:
                    result = context.getString(R.string.tang_health_2);
                    break;
                case 2:
                    result = context.getString(R.string.tang_health_3);
                    break;
                case 3:
                    result = context.getString(R.string.tang_health_4);
                    break;
            }
        } else {
            switch (sugarType) {
                case 0:
                    result = context.getString(R.string.tang_health_11);
                    break;
                case 1:
                    result = context.getString(R.string.tang_health_22);
                    break;
                case 2:
                    result = context.getString(R.string.tang_health_33);
                    break;
                case 3:
                    result = context.getString(R.string.tang_health_44);
                    break;
            }
        }

        return result;
    }

    /**
     * 获取血脂结果
     */
    public static String getXueZhiHealth(Context context, int xzType) {
        String result = "";
        // Codes 0 to 3 map to xz_health_1 through xz_health_4; other codes give the empty string.
        switch (xzType) {
            case 0:
                result = context.getString(R.string.xz_health_1);
                break;
            case 1:
                result = context.getString(R.string.xz_health_2);
                break;
            case 2:
                result = context.getString(R.string.xz_health_3);
                break;
            case 3:
                result = context.getString(R.string.xz_health_4);
                break;
        }
        return result;
    }
}
