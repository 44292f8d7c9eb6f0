package com.alberia.hs.entity;

/**
 * 热量
 * */

public class CaloriseEntity {
    /* id	数据表自增长结点	int
     userId	用户	int
    startWeight	开始体重	float
    targetWeight	目标体重	float
    period	目标时间	int
    startTime	开始时间	datetime
    activityFactor	运动系数	float
    createTime*/
    public int  id;
    public int userId;
    public float startWeight;
    public float targetWeight;
    public int period;
    /**
     * startTime and createTime are held as long values, though the notes above call them datetime.
     */
    public long startTime;
    public float activityFactor;
    public long createTime;

}
