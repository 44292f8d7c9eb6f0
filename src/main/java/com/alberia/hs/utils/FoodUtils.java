/*
 * Holds the calorie arithmetic and local storage behind the healthy-eating screens. Recent foods
 * and the questionnaire result are stored as Gson JSON strings in shared preferences. The
 * questionnaire result goes under a key suffixed with the current user's id, so saving and reading
 * must happen for the same user. getOneDayCal and saveQuestionEntity share one sex-specific
 * formula for daily calorie needs, with fixed defaults when no user is stored. getHealthLevel
 * produces the level code that getHealthPoint turns into a coloured dot drawable.
 */
package com.alberia.hs.utils;

import android.text.TextUtils;

import com.alberia.hs.R;
import com.alberia.hs.constants.Constants;
import com.alberia.hs.entity.CalQuestionEntity;
import com.alberia.hs.entity.FoodEntity;
import com.alberia.hs.entity.UserInfoEntity;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 健康饮食工具类
 */
public class FoodUtils {

    /**
     * 获取健康等级
     * 0：小于220；1：220 ~ 450；2：大于450
     */
    public static int getHealthLevel(int totalCal, int userCal) {
        // Integer arithmetic truncates: totalCal 300 and userCal 100 give 300, which is level 1;
        // the bounds 220 and 450 both fall in level 1.
        int percent = totalCal * userCal / 100;
        if (percent < 220) {
            return 0;
        } else if (percent >= 220 && percent <= 450) {
            return 1;
        } else {
            return 2;
        }
    }

    public static int getHealthPoint(int healthLevel) {
        int resId = -1;
        // Any level other than the green and yellow constants, including unknown values, maps to
        // the red dot.
        if (healthLevel == Constants.FOOD_HELATH_GREEN) {
            resId = R.drawable.round_green;
        } else if (healthLevel == Constants.FOOD_HELATH_YELLOR) {
            resId = R.drawable.round_yellow;
        } else {
            resId = R.drawable.round_red;
        }
        return resId;
    }

    /**
     * 保存最近添加的食物
     */
    public static void saveRecentFood(FoodEntity entity) {
        List<FoodEntity> foodList = getRecentFood();
        // getRecentFood returns null when nothing is stored, so the first save starts a new list.
        if (foodList == null) foodList = new ArrayList<>();
        // The newest food goes to the front and duplicates are not merged; once the list reaches
        // 20 the last entry is dropped, so a stored list of 19 stays at 19 after each save.
        foodList.add(0, entity);
        if (foodList.size() >= 20) {
            foodList.remove(foodList.size() - 1);
        }
        Gson gson = new Gson();
        String history = gson.toJson(foodList);
        SharedPreferencesUtil.putStringValueFromSP(Constants.FOOD_RECENT_KEY, history);
    }

    /**
     * 获取最近添加的食物
     */
    public static List<FoodEntity> getRecentFood() {
        String history = SharedPreferencesUtil.getStringValueFromSP(Constants.FOOD_RECENT_KEY);
        if (!TextUtils.isEmpty(history)) {
            Gson gson = new Gson();
            List<FoodEntity> foodList = gson.fromJson(history, new TypeToken<List<FoodEntity>>() {
            }.getType());
            return foodList;
        }
        return null;
    }

    /**
     * Overwrites the stored list with the given one as it is, with no size limit applied.
     */
    public static void updateRecentFood(List<FoodEntity> foodList) {
        Gson gson = new Gson();
        String history = gson.toJson(foodList);
        SharedPreferencesUtil.putStringValueFromSP(Constants.FOOD_RECENT_KEY, history);
    }

    /**
     * 标准的每日的  千卡
     */
    public static int getOneDayCal() {
        // With no stored user, the defaults are 65 kg, male, 165 cm and age 40: 66 + 877.5 + 825 -
        // 272 = 1496.5, times 1.2 gives 1795.8, returned as 1795.
        UserInfoEntity user = UserUtil.getUser();
        float weight = user != null ? user.weight : 65;
        int sex = user != null ? user.gender : Constants.USER_SEX_MALE;
        float height = user != null ? user.height : 165;
        int age = user != null ? user.age : 40;
        float cal = 0;
        if (sex == Constants.USER_SEX_MALE) {
            cal = (float) (66 + (13.5) * weight + 5 * height - 6.8 * age);
        } else {
            cal = (float) (655 + (9.6) * weight + 1.7 * height - 4.7 * age);
        }
        float manCal = cal * 1.2f;
        return (int) manCal;
    }

    /**
     * 保存问卷结果
     */
    public static void saveQuestionEntity(float zzl, float userWeight, float tweight, float myWeekChane) {
        UserInfoEntity user = UserUtil.getUser();
        int sex = user != null ? user.gender : Constants.USER_SEX_MALE;
        float height = user != null ? user.height : 165;
        int age = user != null ? user.age : 40;
        float manCal = 0f;//每日摄入量
        //只需要摄入的热量
        if (sex == Constants.USER_SEX_MALE) {
            manCal = (float) (66 + (13.5) * userWeight + 5 * height - 6.8 * age);
        } else {
            manCal = (float) (655 + (9.6) * userWeight + 1.7 * height - 4.7 * age);
        }
        // zzl scales the base value where getOneDayCal uses a fixed 1.2.
        manCal = manCal * zzl;

        //每周的热量：减少  kg 每周
        //（ 7700千卡 * （现在重量 - 目标重量） / 周数 ） / 7 = 基准摄入量 - 今日摄入量
        float mIntkeRiliang = userWeight - tweight;
        // The number of weeks is rounded up: losing 5 kg at 0.5 kg per week gives 10 weeks, and
        // the daily cut is then 7700 * 5 / 10 / 7 = 550 kcal below manCal. A result of 0, as when
        // current and target weights are equal, is raised to 1 so the division below never divides
        // by zero.
        int myWeek = (int) Math.ceil(mIntkeRiliang / myWeekChane);
        if (myWeek == 0) {
            myWeek = 1;
        }
        //7700千卡 指 减掉1公斤所需要的卡路里
        int tMayIntakeRiLiang = (int) (manCal - (7700 * mIntkeRiliang / myWeek / 7));//推荐摄入量

        CalQuestionEntity submitResultEntity = new CalQuestionEntity();
        submitResultEntity.recommendCal = tMayIntakeRiLiang;
        submitResultEntity.userWeight = userWeight;
        submitResultEntity.targetWeight = tweight;
        submitResultEntity.weekChange = myWeekChane;
        submitResultEntity.week = myWeek;
        submitResultEntity.cacheTime = System.currentTimeMillis();
        Gson gson = new Gson();
        String result = gson.toJson(submitResultEntity);
        // The user id is appended to the key, or nothing when no user is stored; getQuestionEntity
        // builds the same key to read the result back.
        SharedPreferencesUtil.putStringValueFromSP(Constants.RECOMMEND_CAL_KEY + (user != null ? user.id : ""), result);
    }

    /**
     * 获取问卷调查结果实体
     */
    public static CalQuestionEntity getQuestionEntity() {
        UserInfoEntity user = UserUtil.getUser();
        String user_cal = SharedPreferencesUtil.getStringValueFromSP(Constants.RECOMMEND_CAL_KEY + (user != null ? user.id : ""));
        if (!TextUtils.isEmpty(user_cal)) {
            Gson gson = new Gson();
            CalQuestionEntity questionEntity = gson.fromJson(user_cal, new TypeToken<CalQuestionEntity>() {
            }.getType());
            return questionEntity;
        }
        return null;
    }

    /**
     * 计算给定列表食物的总热量
     */
    public static int getListTotalCal(List<FoodEntity> addedFoodList) {
        // A null or empty list gives 0; each food's caloric value is added to an int total.
        int totalCal = 0;
        if (addedFoodList != null && addedFoodList.size() > 0) {
            for (FoodEntity foodEntity : addedFoodList) {
                totalCal += foodEntity.caloric;
            }
        }
        return totalCal;
    }

}
