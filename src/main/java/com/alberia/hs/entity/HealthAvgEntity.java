/*
 * Plain holder of twelve float averages: two pressure values, eight readings named by sleep and
 * meals, total cholesterol and uric acid.
 */
package com.alberia.hs.entity;


public class HealthAvgEntity {

    public float systolicPressure;
    public float diastolicPressure;
    public float beforeSleepGlyx;
    public float beforeDownGlyx;
    public float breakfastGlyxBf;
    public float breakfastGlyxAf;
    public float lunchGlyxBf;
    public float lunchGlyxAf;
    public float dinnerGlyxBf;
    public float dinnerGlyxAf;

    public float cholesterolTotal;
    public float uricAcidValue;

}
