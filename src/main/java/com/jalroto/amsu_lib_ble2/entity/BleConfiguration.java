package com.jalroto.amsu_lib_ble2.entity;

public class BleConfiguration {

    public String userid;
    //年龄
    public int userAge;
    //身高
    public float height;
    //体重
    public float weight;
    //性别
    public int sex;
    //名称
    public String userName;

    /**
     * @param userAge 年龄
     * @param height  身高cm
     * @param weight  体重kg
     * @param  userid   用户id
     */
    public BleConfiguration(int userAge, float weight, float height, String userid) {

        // Weight comes before height in the parameters. This constructor leaves sex at 0 and
        // userName at null.
        this.userAge = userAge;
        this.height = height;
        this.weight = weight;
        this.userid = userid;
    }
}
