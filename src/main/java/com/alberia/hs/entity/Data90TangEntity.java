/*
 * Holds one dated float value. setData copies id, year, month and day from a Data90dayEntity and
 * takes the value from the separate tang argument.
 */
package com.alberia.hs.entity;

/**
 * 90 tang
 */

public class Data90TangEntity {
//    month	月份 int
//    year	年	int
//    day	day


    public int id;
    public int month;
    public int year;
    public int day;
    public float value;



    public void setData(Data90dayEntity data90dayEntity ,float tang){
        this.month = data90dayEntity.month;
        this.year = data90dayEntity.year;
        this.id = data90dayEntity.id;
        this.day = data90dayEntity.day;
        this.value = tang;
    }
}
