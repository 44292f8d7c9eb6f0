package com.alberia.hs.entity;

/**
 * Every reading starts at 0, so a zero cannot be told apart from a missing reading. year, month,
 * day and id are what Data90TangEntity.setData copies.
 */
public class Data90dayEntity {
//    ssessionid	用户编号	int
//    createTime	创建时间	datetime
//    modifyTime	更新时间	datetime
//    systolicPressure	收缩压	int
//    diastolicPressure	舒张压	int
//    uricAcidValue	尿酸值	float
//    cholesterolTotal	胆固醇	float
//    beforeDownGlyx	凌晨前	float
//    breakfastGlyxAf	早餐后	float
//    breakfastGlyxBf	早餐前	float
//    lunchGlyxAf	午餐后	float
//    lunchGlyxBf	午餐前	float
//    dinnerGlyxAf	晚餐后	float
//    beforeSleepGlyx	睡前	float
//    dinnerGlyxBf	晚餐前	float


    public int id;
    public int systolicPressure; //收缩压
    public int diastolicPressure; //舒张压
    public float cholesterolTotal; //胆固醇
    public float beforeDownGlyx;           //凌晨前血糖值
    public float breakfastGlyxBf;          //早餐前血糖值
    public float breakfastGlyxAf;          //早餐后血糖值
    public float lunchGlyxBf;              //午餐前血糖值
    public float lunchGlyxAf;              //午餐后血糖值
    public float dinnerGlyxBf;             //晚餐前血糖值
    public float dinnerGlyxAf;             //晚餐后血糖值
    public float beforeSleepGlyx;          //睡前前血糖值


    //用得到 的
    public int year;           //年
    public int month;           //月
    public int day;           //日

}
