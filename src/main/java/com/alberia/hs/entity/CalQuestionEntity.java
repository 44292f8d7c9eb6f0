/*
 * A plain mutable data holder with public fields and no behaviour of its own.
 */
package com.alberia.hs.entity;

public  class CalQuestionEntity {
    public float weekChange;
    public int recommendCal;
    public float userWeight;
    public int week;
    public long cacheTime;
    public float targetWeight;
}
