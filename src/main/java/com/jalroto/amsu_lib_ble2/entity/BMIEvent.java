/*
 * Holds one weight and bfr reading; toString prints bfr under the label bmi.
 */
package com.jalroto.amsu_lib_ble2.entity;

import android.support.annotation.NonNull;

public class BMIEvent {
    //weight
    public float weight;

    //BMI
    public float bfr;

    @Override
    @NonNull
    public String toString() {
        return "weight="+weight+"--bmi="+bfr;
    }
}
